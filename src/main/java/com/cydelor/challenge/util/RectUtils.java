/*
 * Computes centred crops that reach a target width-to-height ratio by trimming equal amounts from
 * two opposite sides. cropToAspectRect changes the given Rect in place, and computeAspectRect
 * writes a crop of a width by height area into an output Rect. Zero sizes or ratios leave the Rect
 * untouched.
 */
package com.cydelor.challenge.util;

import android.graphics.Rect;
import android.util.Log;

public class RectUtils {

    /**
     * 保持宽高比，选取合适的区域
     * @param rect  目标区域(此函数直接在其上进行更改)
     * @param aspect 目标宽高比
     */
    public static void cropToAspectRect( Rect rect, float aspect ) {
        Log.v( "RectUtil","1.tranformToAspectRect:" + rect+" aspect:"+aspect );
        if(rect==null || rect.width()==0 ||rect.height()==0 || aspect==0){
            return;
        }

        // Too tall for the ratio, so the top and bottom are trimmed; with rect 0,0,100,200 and
        // aspect 1, off is 50 and the result is top 50, bottom 150.
        if( rect.width() < (rect.height()*aspect) ){
            float off = ((float)rect.height() - ((float)rect.width()/aspect))/2f;
            // Offsets are truncated to int, so an odd excess leaves the result up to one pixel off
            // the exact ratio.
            rect.top += (int)off;
            rect.bottom -= (int)off;
        }else{
            float off = ((float)rect.width() - ((float)rect.height()*aspect))/2f;
            rect.left += (int)off;
            rect.right -= (int)off;
        }
        Log.v( "RectUtil","2.tranformToAspectRect:" + rect );
    }

    /**
     * Compares width times outputAsp with height times inputAsp to pick the axis to trim; for 100
     * by 200 with both ratios 1, cropW 100 is below cropH 200, so top is 50 and bottom is 150.
     */
    public static void computeAspectRect(int width, int height, float inputAsp, float outputAsp, Rect out) {
        if(width==0 || height==0 || inputAsp==0 || outputAsp==0 || out==null){
            return;
        }

        float cropW = (float)width*outputAsp;
        float cropH = (float)height*inputAsp;
        if(cropW<cropH){
            out.left = 0;
            out.top = (int)(((float)height-cropW/inputAsp)/2f);
            out.right = width;
            out.bottom = height-out.top;
        }else{
            out.left = (int)(((float)width-cropH/outputAsp)/2f);
            out.top = 0;
            out.right = width-out.left;
            out.bottom = height;
        }
    }

}
