package unnamed;

import javax.microedition.lcdui.Image;

public class ImageScaler 
{    
 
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
            int[] tempArray = null;
            
            // Decide if the process is to preserve aspect ratio 
            // Determine aspect ratio of the input picture and start cropping
            if ((keepAspect) && (targetWidth * 100 / targetHeight != srcWidth * 100 / srcHeight)) {
               int cropX = 0;
               int cropY = 0;
            	int cropWidth = 0;
            	int cropHeight = 0;
            
              // See which side to crop the image's bottom or side     
              if (targetWidth * 100 / targetHeight < srcWidth * 100 / srcHeight){                               
                  cropWidth = srcWidth * targetWidth * srcHeight / (srcWidth * targetHeight);        
                  cropHeight = srcHeight;                                                               
              } else {                                                                                  
                  cropWidth = srcWidth;                                                                
                  cropHeight = srcHeight * targetHeight * srcWidth / (srcHeight * targetWidth);        
              }                                                                                      
                                                                                                     
              // Crop the image and save it to an array                                           
              int[] rgbInput = new int[cropWidth*cropHeight];                                        
              inputImage.getRGB(rgbInput, 0, cropWidth, (srcWidth - cropWidth)/2 , (srcHeight - cropHeight)/2, cropWidth, cropHeight); 
              
              srcWidth = cropWidth;
              srcHeight = cropHeight; 
              tempArray = rgbInput;
           }                                                                                       
           else 
           {                                                                                             
           	// Otherwise copy the whole image to an array                 
               int[] rgbInput = new int[srcWidth * srcHeight];                                        
               inputImage.getRGB(rgbInput, 0, srcWidth, 0, 0, srcWidth, srcHeight);
               tempArray = rgbInput;               
            }
        	
            // Create output array and start scaling
            int[] rgbOutput = new int[targetWidth*targetHeight];                                       
                                                                                                      
            // Walk from the last pixel (lower right corner) to pixel 0 (top left corner)         
            // Use modulus to determine what corresponding position we should start sampling from      
            // colorA, colorR, colorG and colorB sum up the channels to be averaged         

            int modifier = 0;
           for (int pixelTarget = rgbOutput.length - 1; pixelTarget >= 0; pixelTarget--)
           {
                int targetX = pixelTarget % targetWidth;                                                 
                int targetY = pixelTarget / targetWidth;                                                
                                                                                                 
                int sourceStartX = targetX * srcWidth / targetWidth;                                 
                int sourceStartY = targetY * srcHeight / targetHeight;                               
                int sourceEndX = (targetX + 1) * srcWidth / targetWidth - sourceStartX - 1;          
                int sourceEndY = (targetY + 1) * srcHeight / targetHeight - sourceStartY - 1;        
                                                                                                          
                int colorA = 0;
                int colorR = 0;
                int colorG = 0;
                int colorB = 0;
                int sourceBlockWidth = 0;                                                      
                                                     
                for (int sourceX = sourceEndY; sourceX >= 0; sourceX--)
                {   
                    for (int sourceY = sourceEndX; sourceY >= 0; sourceY--)
                    {   
                        sourceBlockWidth++;                                                         
                                                                                                 
                        int sourcePixel = (sourceX + sourceStartY) * srcWidth +                 
                           sourceY + sourceStartX;                                                
                       colorA += (tempArray[sourcePixel] & 0xFF000000) >>> 24;    
                       colorR += (tempArray[sourcePixel] & 0x00FF0000) >> 16;                 
                       colorG += (tempArray[sourcePixel] & 0x0000FF00) >> 8;                  
                       colorB += (tempArray[sourcePixel] & 0x000000FF);                       
                    }   
                }
                                                                                             
                // If the sourceBlockWidth is greater than 0, the target pixel has, for at  
                // least some part, corresponding pixels in the old image                  
                if (sourceBlockWidth > 0) 
                {                                                                        
                    rgbOutput[pixelTarget] = ((colorA/sourceBlockWidth) << 24)+        
                      ((colorR/sourceBlockWidth) << 16) +                                
                      ((colorG/sourceBlockWidth) << 8) +                                 
                      colorB/sourceBlockWidth;                                      
                    modifier = 1;                                                                    
                } else 
                {                                                                        
                    // When the target pixel does not have any corresponding pixels  
                    // copy an already computed pixel from further on             
               	if((pixelTarget % targetWidth) == targetWidth - 1)
                	{
               		modifier = targetWidth;
                	}
                	if(pixelTarget + modifier < rgbOutput.length)
                	{
                  		rgbOutput[pixelTarget] = rgbOutput[pixelTarget + modifier];     
                	}                                   
                }                     
            } 
          
          	// Allow garbage collector to reclaim 
          	tempArray = null;
            outputImage = Image.createRGBImage(rgbOutput,targetWidth,targetHeight,true);
            rgbOutput = null;             
        	}
  		catch (Throwable e) 
  		{
  			e.printStackTrace();
  		}
        }
      return outputImage;
    }
}
