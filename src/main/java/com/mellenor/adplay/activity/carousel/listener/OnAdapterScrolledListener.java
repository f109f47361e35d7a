/*
 * Receives the program that becomes current after the carousel scrolls.
 */
package com.mellenor.adplay.activity.carousel.listener;

import com.mellenor.adplay.components.model.Program;

public interface OnAdapterScrolledListener {

    void onScrolled(Program newProgram);
}
