/*
 * Base fragment that hands subclasses their hosting activity and application, already cast to this
 * app's own types.
 */
package com.eltetro.snaptube.model;

import androidx.fragment.app.Fragment;

import com.eltetro.snaptube.MyApplication;
import com.eltetro.snaptube.activity.MainActivity;

public class VDFragment extends Fragment {

    public MainActivity getVDActivity(){
        return (MainActivity) getActivity();
    }

    public MyApplication getVDApp(){
        return (MyApplication)getActivity().getApplication();
    }
}
