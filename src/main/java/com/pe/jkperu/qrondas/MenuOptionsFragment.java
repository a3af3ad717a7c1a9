package com.pe.jkperu.qrondas;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class MenuOptionsFragment extends Fragment {

}
