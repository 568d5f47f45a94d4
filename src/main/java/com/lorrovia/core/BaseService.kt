/*
 * Open base type that makes every subclass a Koin component.
 */
package com.lorrovia.core

import org.koin.core.KoinComponent

open class BaseService:KoinComponent
