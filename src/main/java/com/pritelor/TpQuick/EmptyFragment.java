package com.pritelor.TpQuick;

import android.support.v4.app.Fragment;

/**
 * Fragment with no behaviour of its own.
 */
public class EmptyFragment extends Fragment{

}
