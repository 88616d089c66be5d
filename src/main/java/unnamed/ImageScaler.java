package unnamed;

import javax.microedition.lcdui.Image;

public class ImageScaler 
{    
 
	/**
	 * scale is a static synchronized method and also locks this object, so only one scaling runs
	 * at a time.
	 */
	static private ImageScaler lock = new ImageScaler();
    // Scale image to the requested size                                    
    // If keepAspect is true, respect the source image's width to height ratio 
    public static synchronized Image scale(final Image inputImage, 
     final int targetWidth, final int targetHeight, boolean keepAspect) {
     
        Image outputImage = null;
        synchronized(lock)
        {
  		try 
  		{
        		// Calculate ratios and allocate two arrays    
            int srcWidth = inputImage.getWidth();
            int srcHeight = inputImage.getHeight();
            int[] sourcePixels = null;
            
            // Decide if the process is to preserve aspect ratio 
            // Determine aspect ratio of the input picture and start cropping
            if ((keepAspect) && (targetWidth * 100 / targetHeight != srcWidth * 100 / srcHeight)) {
            	int cropWidth = 0;
            	int cropHeight = 0;
            
              // See which side to crop the image's bottom or side     
              if (targetWidth * 100 / targetHeight < srcWidth * 100 / srcHeight){                               
                  // The source is wider, so its width is cut to targetWidth * srcHeight /
                  // targetHeight. For 640x480 to 176x208, 640*176*480 / (640*208) = 406, so the
                  // crop is 406x480. The triple product must fit in an int.
                  cropWidth = srcWidth * targetWidth * srcHeight / (srcWidth * targetHeight);        
                  cropHeight = srcHeight;                                                               
              } else {                                                                                  
                  cropWidth = srcWidth;                                                                
                  // The source is taller, so its height is cut to targetHeight * srcWidth /
                  // targetWidth.
                  cropHeight = srcHeight * targetHeight * srcWidth / (srcHeight * targetWidth);        
              }                                                                                      
                                                                                                     
              // Crop the image and save it to an array                                           
              sourcePixels = new int[cropWidth*cropHeight];                                        
              // The crop is centred. In the example above it starts at x = (640 - 406) / 2 = 117.
              inputImage.getRGB(sourcePixels, 0, cropWidth, (srcWidth - cropWidth)/2 , (srcHeight - cropHeight)/2, cropWidth, cropHeight); 
              
              srcWidth = cropWidth;
              srcHeight = cropHeight; 
           }                                                                                       
           else 
           {                                                                                             
           	// Otherwise copy the whole image to an array                 
               sourcePixels = new int[srcWidth * srcHeight];                                        
               inputImage.getRGB(sourcePixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
            }
        	
            // Create output array and start scaling
            int[] rgbOutput = new int[targetWidth*targetHeight];                                       
                                                                                                      
            // Walk from the last pixel (lower right corner) to pixel 0 (top left corner)         
            // Use modulus to determine what corresponding position we should start sampling from      
            // colorA, colorR, colorG and colorB sum up the channels to be averaged         

            int copyOffset = 0;
           // The walk runs backwards so that the fallback below copies from pixels that are
           // already computed.
           for (int pixelTarget = rgbOutput.length - 1; pixelTarget >= 0; pixelTarget--)
           {
                int targetX = pixelTarget % targetWidth;                                                 
                int targetY = pixelTarget / targetWidth;                                                
                                                                                                 
                // Each target pixel averages the source block from its own start to the next
                // pixel's start. When enlarging, that block can be empty. For example, for 100 to
                // 200 pixels wide, targetX 0 has lastDx -1, so it gets no samples.
                int sourceStartX = targetX * srcWidth / targetWidth;                                 
                int sourceStartY = targetY * srcHeight / targetHeight;                               
                int lastDx = (targetX + 1) * srcWidth / targetWidth - sourceStartX - 1;          
                int lastDy = (targetY + 1) * srcHeight / targetHeight - sourceStartY - 1;        
                                                                                                          
                int colorA = 0;
                int colorR = 0;
                int colorG = 0;
                int colorB = 0;
                int sampleCount = 0;                                                      
                                                     
                for (int dy = lastDy; dy >= 0; dy--)
                {   
                    for (int dx = lastDx; dx >= 0; dx--)
                    {   
                        sampleCount++;                                                         
                                                                                                 
                        int sourcePixel = (dy + sourceStartY) * srcWidth +                 
                           dx + sourceStartX;                                                
                       // Alpha uses >>> because the mask keeps the sign bit. A signed shift would
                       // give a negative value.
                       colorA += (sourcePixels[sourcePixel] & 0xFF000000) >>> 24;    
                       colorR += (sourcePixels[sourcePixel] & 0x00FF0000) >> 16;                 
                       colorG += (sourcePixels[sourcePixel] & 0x0000FF00) >> 8;                  
                       colorB += (sourcePixels[sourcePixel] & 0x000000FF);                       
                    }   
                }
                                                                                             
                // If the sampleCount is greater than 0, the target pixel has, for at  
                // least some part, corresponding pixels in the old image                  
                if (sampleCount > 0) 
                {                                                                        
                    rgbOutput[pixelTarget] = ((colorA/sampleCount) << 24)+        
                      ((colorR/sampleCount) << 16) +                                
                      ((colorG/sampleCount) << 8) +                                 
                      colorB/sampleCount;                                      
                    // After a pixel is computed, an empty pixel to its left copies its right
                    // neighbour.
                    copyOffset = 1;                                                                    
                } else 
                {                                                                        
                    // When the target pixel does not have any corresponding pixels  
                    // copy an already computed pixel from further on             
               	if((pixelTarget % targetWidth) == targetWidth - 1)
                	{
               		// The last column has no right neighbour, so it copies the pixel one row
               		// below, which is already done. A pixel with nothing to copy stays 0, which is
               		// fully transparent.
               		copyOffset = targetWidth;
                	}
                	if(pixelTarget + copyOffset < rgbOutput.length)
                	{
                  		rgbOutput[pixelTarget] = rgbOutput[pixelTarget + copyOffset];     
                	}                                   
                }                     
            } 
          
          	// Allow garbage collector to reclaim 
          	sourcePixels = null;
            // Passing true keeps the averaged alpha channel.
            outputImage = Image.createRGBImage(rgbOutput,targetWidth,targetHeight,true);
            rgbOutput = null;             
        	}
  		catch (Throwable e) 
  		{
  			// Any failure, including running out of memory, makes the method return null.
  			e.printStackTrace();
  		}
        }
      return outputImage;
    }
}
