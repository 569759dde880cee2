/*
 * Base fragment whose filterList does nothing unless a subclass overrides it.
 */
package com.dorsabex.callmanager;

import android.support.v4.app.Fragment;

public class MyFragment extends Fragment {
    public MyFragment() {
    }
    public void filterList(){

    }
}
