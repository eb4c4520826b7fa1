package com.cydelor.editor;

public final class R {

    public static final class drawable {

        public static final int close_normal = 0x7f0800c6;

        public static final int close_pressed = 0x7f0800c7;

        public static final int done_normal_top = 0x7f0800f9;

        public static final int done_pressed_top = 0x7f0800fa;

        public static final int icon_blur_frame_normal = 0x7f08016a;

        public static final int icon_blur_frame_press = 0x7f08016b;

        public static final int icon_blur_frame_selector = 0x7f08016c;

        public static final int icon_no_frame_normal = 0x7f0801b9;

        public static final int icon_no_frame_press = 0x7f0801ba;

        public static final int icon_no_frame_selector = 0x7f0801bb;

        public static final int top_cancel_slector = 0x7f080466;

        public static final int top_confirm_slector = 0x7f080467;

        private drawable() {
        }
    }

    public static final class id {

        public static final int ImageView_image = 0x7f090004;

        public static final int civ_crop_view = 0x7f090057;

        public static final int off = 0x7f090296;

        public static final int on = 0x7f090297;

        public static final int onTouch = 0x7f090298;

        public static final int editor_button_cancel = 0x7f090080;

        public static final int editor_button_confirm = 0x7f090081;

        public static final int fl_crop_container = 0x7f0900a5;

        public static final int iv_blur_frame = 0x7f0900fd;

        public static final int iv_no_frame = 0x7f090174;

        public static final int CropOverlayView = 0x7f090002;

        private id() {
        }
    }

    public static final class layout {

        public static final int activity_crop = 0x7f0c001e;

        public static final int activity_guideline_fixed_crop = 0x7f0c0022;

        public static final int activity_guideline_fixed_crop_blur = 0x7f0c0023;

        public static final int crop_image_view = 0x7f0c0049;

        public static final int editor_panel_top = 0x7f0c0070;

        private layout() {
        }

    }

    public static final class string {

        public static final int app_name = 0x7f0f002d;

        private string() {
        }
    }

    public static final class attr {

        public static final int aspectRatioX = 0x7f040035;

        public static final int aspectRatioY = 0x7f040036;

        public static final int fixAspectRatio = 0x7f04010b;

        public static final int guidelines = 0x7f040125;

        public static final int imageResource = 0x7f040142;

        private attr() {

        }
    }

    public static final class styleable {

        public static final int[] CropImageView = new int[]{
                0x7f040035, 0x7f040036, 0x7f04010b, 0x7f040125,
                0x7f040142
        };

        public static final int CropImageView_aspectRatioX = 0;

        public static final int CropImageView_aspectRatioY = 1;

        public static final int CropImageView_fixAspectRatio = 2;

        public static final int CropImageView_guidelines = 3;

        public static final int CropImageView_imageResource = 4;

        private styleable() {
        }
    }

}
