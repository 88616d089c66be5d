/*
 * Fits a width and height into a maximum box, keeping their ratio, through one shared instance.
 * fitSize finds the side that overshoots its limit more, sets that side to its limit and scales
 * the other side by the same ratio, using the two interpolate helpers.
 */
package unnamed;

public class SizeFitter {
  static SizeFitter instance =null;
  SizeFitter() {
  }

  public static SizeFitter getInstance() {
    // The instance is created on the first call and reused after that.
    if( instance == null )
      instance = new SizeFitter();
    return instance;
  }

  /**
   * Scales the size (width, height) down to fit into maxWidth x maxHeight, keeping its aspect ratio.
   */
  public  synchronized int[] fitSize(int width, int height, int maxWidth, int maxHeight)
  {
    int scaledWidth,scaledHeight;
    int[] size = {width,height};
    // Sizes are returned unchanged only when both are strictly below the limits, so a side equal
    // to its limit still goes through scaling.
    if((width<maxWidth && height<maxHeight))
      return size;
    else if((width-maxWidth)>(height-maxHeight))
    {
      // Example: 400x300 into 200x200 overshoots width by 200 and height by 100, so the height
      // becomes 300*200/400 = 150, giving 200x150.
      scaledHeight = (int)interpolateY(width,maxWidth,height);
      size[0] = maxWidth;
      size[1] = scaledHeight;
      return size;
    }
    else if((width-maxWidth) <= (height-maxHeight))
    {
      // Ties come here. Example: 300x600 into 200x200 gives a width of 300*200/600 = 100, so
      // 100x200. The int cast drops the fraction.
      scaledWidth = (int)interpolateX(height,maxHeight,width);
      size[1] = maxHeight;
      size[0] = scaledWidth;
      return size;
    }
    else if(width<height)
    {
      scaledWidth =(int)interpolateX(height,maxHeight,width);
      if( scaledWidth > maxWidth)
        return fitSize(scaledWidth, maxHeight, maxWidth, maxHeight);
      else
      {
        size[0] = scaledWidth;
        size[1] = maxHeight;
        return size;
      }

    }
    else if(height<width)
    {
      scaledHeight = (int)interpolateY(width,maxWidth,height);
      if(scaledHeight > maxHeight){
        return fitSize(maxWidth, scaledHeight, maxWidth, maxHeight);
      }
      else
      {
        size[1] = scaledHeight;
        size[0] = maxWidth;
        return size;
      }
    }
    return size;
  }

  /**
   * Scales height by the ratio toWidth / fromWidth.
   */
  private double  interpolateY(int fromWidth,int toWidth,int height)
  {
    // The double cast keeps the ratio from being cut to an integer before it is multiplied.
    return height*((double)toWidth/fromWidth);
  }
  /**
   * Scales width by the ratio toHeight / fromHeight.
   */
  private double  interpolateX(int fromHeight,int toHeight,int width)
  {
    return width*((double)toHeight/fromHeight);
  }
}
