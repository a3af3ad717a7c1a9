/*
 * Declares one callback taking a fragment and a back-stack flag.
 */
package com.pe.jkperu.qrondas;

import androidx.fragment.app.Fragment;

public interface NavigationHost {
    void navigateTo(Fragment fragment, boolean addToBackstack);
}
