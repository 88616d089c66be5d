package unnamed;

public class SizeFitter {
  static SizeFitter instance =null;
  SizeFitter() {
  }

  public static SizeFitter getInstance() {
    if( instance == null )
      instance = new SizeFitter();
    return instance;
  }

  /**
   * Scales the size (x, y) down to fit into width x height, keeping its aspect ratio.
   */
  public  synchronized int[] fitSize(int x, int y, int width, int height)
  {
    int tmpx,tmpy;
    int[] pt = {x,y};
    if((x<width && y<height))
      return pt;
    else if((x-width)>(y-height))
    {
      tmpy = (int)interpolateY(x,width,y);
      pt[0] = width;
      pt[1] = tmpy;
      return pt;
    }
    else if((x-width) <= (y-height))
    {
      tmpx = (int)interpolateX(y,height,x);
      pt[1] = height;
      pt[0] = tmpx;
      return pt;
    }
    else if(x<y)
    {
      tmpx =(int)interpolateX(y,height,x);
      if( tmpx > width)
        return fitSize(tmpx, height, width, height);
      else
      {
        pt[0] = tmpx;
        pt[1] = height;
        return pt;
      }

    }
    else if(y<x)
    {
      tmpy = (int)interpolateY(x,width,y);
      if(tmpy > height){
        return fitSize(width, tmpy, width, height);
      }
      else
      {
        pt[1] = tmpy;
        pt[0] = width;
        return pt;
      }
    }
    return pt;
  }

  /**
   * Scales map_y by the ratio mapx / orgx.
   */
  private double  interpolateY(int orgx,int mapx,int map_y)
  {
    double ratio=0;
    double tmp=0;
    ratio = (double)mapx/orgx;
    tmp = (double)map_y*ratio;
    return tmp;
  }
  /**
   * Scales map_x by the ratio mapy / orgy.
   */
  private double  interpolateX(int orgy,int mapy,int map_x)
  {
    double ratio=0;
    double tmp=0;
    ratio = (double)mapy/orgy;
    tmp = (double)map_x*ratio;
    return tmp;
  }
}
