/*
 * A vertical usage bar made of a RelativeLayout with a top label, a bottom label and a swirl
 * image. onDraw paints a fill rectangle up from the bottom edge, with a height equal to percentage
 * times the size recorded in onLayout. In normal mode setPercentage picks the fill and top-label
 * colors by threshold. In wifi mode it uses one fill color and, above 100%, shows the swirl and
 * draws the bar at 80%. setWifiMode switches the background.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lycadigital.lycawifi.R;

/** A custom widget for rendering a usage bar */
public class UsageBarView extends RelativeLayout
{
   private Context context;
   /**
    * Null when the one-argument constructor is used; passed to each child's LayoutParams.
    */
   private AttributeSet attributes;

   private int fillColor;
   private TextView topLabel;
   private TextView bottomLabel;
   private ImageView swirlView; 

   /**
    * Static, so all instances share one size, and every bar's onDraw uses the size from whichever
    * bar was laid out last.
    */
   private static int width,height;
   
   /**
    * Fraction of the bar to fill, where 1.0 means full; it starts at 1%.
    */
   private double percentage = 0.01;
   private boolean wifiMode = false;
   

   public UsageBarView(Context context)
   {
      super(context);
      this.context = context;
      initViews();
   }

   public UsageBarView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      this.context = context;
      this.attributes = attrs;
      initViews();
   }

   private void initViews()
   {
      // Runs from the constructors while wifiMode still holds its initial false, so the normal
      // background is applied here. setWifiMode changes it later.
      if (wifiMode)
      {
         this.setBackgroundColor(context.getResources().getColor(
               R.color.ubv_background_wifi_mode));
      }
      else
      {
         this.setBackgroundColor(context.getResources().getColor(
               R.color.ubv_background_normal));
      }
      // Default progress bar color
      fillColor = getResources().getColor(R.color.ubv_fill_color_normal);

      // Setup top label
      topLabel = (TextView) View.inflate(context,
            R.layout.usage_bar_text_view, null);
      // Layout attributes are read from the view's own attribute set, and the positioning rules
      // are then added on top.
      LayoutParams labelParameters = new LayoutParams(context, attributes);
      labelParameters.addRule(ALIGN_PARENT_TOP);
      labelParameters.addRule(CENTER_HORIZONTAL);
      addView(topLabel, labelParameters);

      // Setup bottom label
      bottomLabel = (TextView) View.inflate(context,
            R.layout.usage_bar_text_view, null);
      LayoutParams bottomLabelParameters = new LayoutParams(context, attributes);
      bottomLabelParameters.addRule(ALIGN_PARENT_BOTTOM);
      bottomLabelParameters.addRule(CENTER_HORIZONTAL);
      addView(bottomLabel, bottomLabelParameters);

      // Setup swirly block
      swirlView = (ImageView) View.inflate(context, R.layout.swirly_block, null);
      LayoutParams imageViewLayoutParams = new LayoutParams(context, attributes);
      imageViewLayoutParams.addRule(ALIGN_PARENT_TOP);
      imageViewLayoutParams.addRule(CENTER_HORIZONTAL);
      // Added last, so it is drawn above the top label, which uses the same alignment rules.
      addView(swirlView, imageViewLayoutParams);
   }



   protected void onDraw (Canvas canvas)
   {
      super.onDraw(canvas);
      // For example, height 200 and percentage 0.75 give a fillHeight of 150 and a rectangle from
      // y=50 to y=200. A fraction small enough to truncate to 0 is raised to 1 pixel, so a sliver
      // always shows.
      int fillHeight = (int) (height * percentage);

      if (fillHeight == 0) fillHeight=1;
      Paint paintFill = new Paint();
      paintFill.setColor(fillColor);
      canvas.drawRect(0, height - fillHeight, width, height, paintFill);
      
   }
 
   @Override
   protected void onLayout (boolean changed, int left, int top, int right, int bottom)
   {
      super.onLayout(changed,left,top,right,bottom);
      // The layout changed, so re-determine the bar size
      height = bottom - top; 
      width = right - left;
      }

   public void setBottomLabel (String bottomText)
   {
      bottomLabel.setText(bottomText);
   }

   /** Called to update the amount of progress showing on the bar, 1.0 corresponding to 100%
    * 
    * @param percent - progress bar size, 1.0 corresponding to 100% */
   public void setPercentage (double percent)
   {
      // Nothing here requests a redraw, so the new fill appears on the next draw. In normal mode
      // 0.95 gives the alert color and warning label, 0.80 gives the warn color, and 0.5 gives the
      // normal color.
      percentage = percent;
      if (!wifiMode)
      {
         if (percentage >= 0.90)
         {

            fillColor = getResources().getColor(R.color.ubv_fill_color_alert);
            topLabel.setTextColor(getResources().getColor(R.color.ubv_top_label_text_warn));
         }
         else if (percentage >= 0.75) 
         {
            fillColor = getResources().getColor(R.color.ubv_fill_color_warn);
            topLabel.setTextColor(getResources().getColor(R.color.ubv_label_text_default));
         }
         else
         {
            fillColor = getResources().getColor(R.color.ubv_fill_color_normal);
            topLabel.setTextColor(getResources().getColor(R.color.ubv_label_text_default));
         }
      }
      else
      // in wifi mode, show the swirl when above 100% and draw the bar at 80%
      {
         fillColor = getResources().getColor(R.color.ubv_fill_color_wifi);
         
         // For example, 1.2 shows the swirl and stores 0.8, so the bar is drawn at 80%. Exactly
         // 1.0 hides the swirl and draws a full bar.
         if (percentage > 1.0) 
         {
            swirlView.setVisibility(View.VISIBLE);
            percentage = 0.8;
         }
         else
         {
            swirlView.setVisibility(View.GONE);
         }
      }
   }

   public void setTopLabel (String topText)
   {
      topLabel.setText(topText);
   }

   /** Toggle between wifi/cellData mode
    * 
    * @param wifi - if true, sets wifi mode */
   public void setWifiMode (boolean wifi)
   {
      // Changes only the background; the fill color and swirl follow the mode at the next
      // setPercentage call.
      wifiMode = wifi;
      if (wifiMode)
      {
         this.setBackgroundColor(context.getResources().getColor(
               R.color.ubv_background_wifi_mode));
      }
      else
      {
         this.setBackgroundColor(context.getResources().getColor(
               R.color.ubv_background_normal));
      }
      
   }

   /**
    * True when wifi mode is on.
    */
   public boolean getMode()
   {
     return wifiMode;
   }
}
