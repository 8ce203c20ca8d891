/*
 * Animates a view's layout width and height from its size at construction toward the targets set
 * with toWidth and toHeight. Each frame rewrites the layout params and requests a new layout.
 */
package com.zenmebex.common.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation{
	  private int toHeight;
	  private int toWidth;
	  private int startHeight;
	  private int startWidth;
	  private final View view;
	   
	  public ResizeAnimation(final View view) {
	    this.view = view;
	    // The start size is read here, so the view should already be laid out; before layout these
	    // read 0.
	    this.startWidth = view.getWidth();
	    this.startHeight = view.getHeight();
	    this.toWidth = startWidth;
	    this.toHeight = startHeight;
	  }
	   
	  public ResizeAnimation toWidth(final int width) {
	    this.toWidth = width;
	    return this;
	  }
	   
	  public ResizeAnimation toHeight(final int height) {
	    this.toHeight = height;
	    return this;
	  }
	   
	  @Override
	  protected void applyTransformation(final float interpolatedTime, final Transformation t) {
	    // Linear blend truncated to int: from 100 to 300 at time 0.5 this gives 200.
	    view.getLayoutParams().width = (int) (startWidth + (toWidth - startWidth) * interpolatedTime);
	    view.getLayoutParams().height = (int) (startHeight + (toHeight - startHeight) * interpolatedTime);
	    view.requestLayout();
	  }
	   
	  @Override
	  public boolean willChangeBounds() {
	    return true;
	  }
}
