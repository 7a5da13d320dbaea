/*
 * Base class for captcha images: a subclass draws the Bitmap through image() and sets answer, and
 * checkAnswer compares the user's input against it. The logger is static, so one setLogger call
 * applies to every captcha instance.
 */
package com.renberen.captcha;

import android.graphics.Bitmap;

import com.renberen.log.Logger;

import java.util.List;

public abstract class Captcha {
    protected Bitmap bitmap;
    protected String answer = "";
    protected static List<Integer> values;
    protected int xOffset = 0;
    protected int yOffset = 0;
    public int width;
    public int height;
    protected static Logger logger;
    
    abstract protected Bitmap image();
    
    protected static void onLogInfo(Logger logger, String msg) {
    	if(Captcha.logger!=null)
    		Captcha.logger.info(msg);
    }
    
    public static void setLogger(Logger logger) {
    	Captcha.logger = logger;
    }
    
    public boolean checkAnswer(String userAnswer) {
        boolean success = false;
        // Exact, case-sensitive match; a null userAnswer throws NullPointerException.
        if(userAnswer.equals(answer))
        	success = true;
        return success;
    }   
    
    public int getHeight() {
    	return height;
    }
    
    public int getWidth() {
        return width;
    }
    
    public void setWidth(int width) {
        // Any width outside 1 to 9999 falls back to 300, so setWidth(0) and setWidth(10000) both
        // give 300.
        if (width > 0 && width < 10000) {
            this.width = width;
        }
        else
        	this.width = 300;
    }
}
