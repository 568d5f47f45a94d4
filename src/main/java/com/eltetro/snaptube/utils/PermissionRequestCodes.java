/*
 * Request codes for runtime permission prompts. DOWNLOADS tags the result that belongs to the
 * downloads request.
 */
package com.eltetro.snaptube.utils;

public interface PermissionRequestCodes {
    int DOWNLOADS = 4444;
}
