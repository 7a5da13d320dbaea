package com.renberen;

/**
 * The resource ids the captcha screen reads, under the names its code uses: each is the id of the resource of the
 * same name in R.
 */
public final class Res {

    private Res() {
    }

    public static final class IdRes {
        public static final int imageView1 = R.id.imageView1;
        public static final int buttonDone = R.id.buttonDone;
        public static final int buttonClose = R.id.buttonClose;
        public static final int errorTextView = R.id.errorTextView;
        public static final int inputTextView1 = R.id.inputTextView1;
        public static final int buttonRefresh = R.id.buttonRefresh;
        public static final int text_description = R.id.text_description;
    }

    public static final class LayoutRes {
        public static final int captcha_view = R.layout.captcha_view;
    }

    public static final class StringRes {
        public static final int captcha = R.string.captcha;
        public static final int captcha_description = R.string.captcha_description;
    }
}
