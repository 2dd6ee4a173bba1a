package com.jaltato.huodicar.interfaces;

/**
 * Reports which way the ignition slide switch was moved.
 */
public interface SlideCarViewDragHelperListenner {

    enum SlideCarViewDragHelperEVENT {
        VIEW_LEFT,
        VIEW_RIGHT
    }

    void SlideCarViewDragHelperDir(int which, SlideCarViewDragHelperEVENT event);
}
