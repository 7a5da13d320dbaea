/*
 * Builds an arithmetic captcha: the constructor picks two operands, stores them with the expected
 * answer, then renders the question text into a bitmap. makeQuestion must run before image()
 * because image() draws the question field. One shared SecureRandom supplies the operands, the
 * operator choice and the noise.
 */
package com.renberen.captcha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * A captcha showing a small sum or difference ("7 + 4 =", "9 - 3 =") drawn on a noisy background; the answer is
 * the result as digits.
 */
public class ArithmeticCaptcha extends Captcha {

    public enum CaptchaType {
        /** addition or subtraction, chosen at random; a difference is never negative */
        PLUS_MINUS,
        PLUS,
        MINUS
    }

    private static final SecureRandom random = new SecureRandom();

    private final CaptchaType type;
    private String question;

    /**
     * A height outside 1..9999 falls back to 100; for example, a height of 0 gives a
     * 100-pixel-high image.
     */
    public ArithmeticCaptcha(int width, int height, CaptchaType type) {
        setWidth(width);
        this.height = (height > 0 && height < 10000) ? height : 100;
        this.type = type;
        makeQuestion();
        this.bitmap = image();
    }

    private void makeQuestion() {
        int a = 1 + random.nextInt(9);
        int b = 1 + random.nextInt(9);
        boolean plus = (type == CaptchaType.PLUS) || (type == CaptchaType.PLUS_MINUS && random.nextBoolean());
        // Subtraction puts the larger operand first, so 3 and 8 become "8 - 3 =" with answer "5";
        // differences range over 0..8 and sums over 2..18.
        if (!plus && b > a) {
            int t = a;
            a = b;
            b = t;
        }
        values = new ArrayList<Integer>();
        values.add(a);
        values.add(b);
        answer = String.valueOf(plus ? a + b : a - b);
        question = a + (plus ? " + " : " - ") + b + " =";
        onLogInfo(logger, "new arithmetic captcha created");
    }

    @Override
    protected Bitmap image() {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint noise = new Paint();
        noise.setStrokeWidth(2);
        // Twelve lines, each with every colour channel in 150..249, so the noise stays lighter
        // than the black text.
        for (int i = 0; i < 12; i++) {
            noise.setColor(Color.rgb(150 + random.nextInt(100), 150 + random.nextInt(100), 150 + random.nextInt(100)));
            canvas.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height), noise);
        }
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        // Text size and baseline scale with the height, and the text starts a tenth of the width
        // in: a height of 100 gives size 50 with the baseline at y 65.
        text.setTextSize(height * 0.5f);
        xOffset = width / 10;
        yOffset = (int) (height * 0.65f);
        canvas.drawText(question, xOffset, yOffset, text);
        return image;
    }
}
