// Stand-in for the skeleton-screen library's SkeletonScreen: placeholder rows shown until hide().
package com.ethanhua.skeleton;

public interface SkeletonScreen {

    void hide();
}
