/*
 * Seven states, None and then Step1 to Step6, with no integer codes.
 */
package com.brivetia.skanappplus;

public enum ShowSimplestState {
    None, Step1, Step2, Step3, Step4, Step5, Step6
}
