package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;
import javax.wireless.messaging.TextMessage;

/**
 * Sends SMS and MMS messages through the Wireless Messaging API. Failures are printed and returned
 * as false. Except in sendBinarySms, they also set the error code: 0 when the size is exceeded, 1
 * for anything else.
 */
public class MessageSender
{
    // Variables
   static MessageSender instance = null;
    
    /**
     * The counter is used as the content ID of each part. It is never reset, and it advances only
     * on text parts and on successful sends.
     */
    private int partCounter=0;    // Keeps track of mms parts sent
    
   /**
    * Stays at -1 until the first failure. A later success does not reset it.
    */
   private int errorCode = -1;
    
   // Constructor
   private MessageSender(){}
    
   public static MessageSender getInstance()
   {
      if(instance == null)
      {
         instance = new MessageSender();
      }
      
      return instance;
   }
    
   // Sends a text sms to the given number
   public boolean sendSms(final String phone, final String text)
   {
      // The same address, with port 5000, is used both to open the connection and as the message
      // address.
      String toAddress = "sms://"+phone+":5000";
        
      MessageConnection smsconn = null;
        try
        {
        	smsconn = (MessageConnection)Connector.open(toAddress);        

        	TextMessage textmessage = (TextMessage)smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
        	textmessage.setPayloadText(text);
        	textmessage.setAddress(toAddress);    
        	smsconn.send(textmessage);
        }
        catch (Exception e)
        {
            setErrorCode(1);
            e.printStackTrace();
            return false;
        }
      
      if (smsconn != null) 
      {
         try
        {
            smsconn.close();
         }
        catch (IOException e)
        {
            e.printStackTrace();
        }
      }
      return true;
   }
    
   /**
    * A method that sends an mms message.
    * @param phone number of receiver
    * @param url to image
    * @param subject subject of the message
    * @param text optional text part, may be null
    * @return true if sending successful
    */ 
   public boolean sendMms(final String phone, final String url, final String subject, 
   	final String text)
   {
      String sendTo = "mms://"+phone+":5000";
      MessagePart firstPart;
      MessageConnection connectionMMS = null;
      HttpConnection con = null;
      InputStream in = null;
        
      try
      {
         // Create multipartmessage containing the image 
         // and a corresponding multipartmessage connection
                
         con = (HttpConnection) Connector.open(url);
         in = con.openInputStream();
                
         // Create the first mmspart, containing the first object
                
         firstPart = new MessagePart(in, "image/jpg",
         Integer.toString(partCounter), subject, null);
         con.close();
                
         connectionMMS = (MessageConnection)  Connector.open(sendTo);
         MultipartMessage mms = (MultipartMessage) connectionMMS.newMessage("multipart");
         mms.addMessagePart(firstPart);
                
            if(text != null)
            {
               // The text part takes the next ID, so the two parts differ, for example "0" and
               // "1". After a successful send the counter advances again, so the next message
               // starts at "2".
               partCounter++;
                MessagePart secondPart = new MessagePart(text.getBytes(), "text/plain", 
                Integer.toString(partCounter), subject, null);
                mms.addMessagePart(secondPart);
                 }
                
          mms.setSubject(subject);
            connectionMMS.send(mms);
        }
      
      catch (SizeExceededException e)
      {
         // This may occur if sending a too large picture
                
         setErrorCode(0);
         
         // SizeExceededException is an IOException, so it must be caught before the general
         // Exception handler or code 0 would never be set.
         e.printStackTrace();
            return false;
        }

      catch (Exception e)
      {
            setErrorCode(1);
            e.printStackTrace();
            return false;
        }
        finally
        {
         // The HTTP connection is closed here only when its stream was opened.
         if (in != null)
         {
            try
            {
               in.close();
               con.close();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
         if (connectionMMS != null) 
           {
           try
           {
               connectionMMS.close();
           }
               catch (IOException e)
               {
                 e.printStackTrace();

               }
            }
        }
        
        
        // The counter advances only on success, so the next message after a failure may reuse the
        // same IDs.
        partCounter++;
        
        return true;
    }

    /**
    * A method that sends landmarks in an mms message.
    * @param phone number of receiver
    * @param landmarkPart landmark collection attachment
    * @param subject subject of the message
    * @param text optional text part, may be null
    * @return true if sending successful
    */ 
   public boolean sendLandmarks(final String phone, final String landmarkPart, final String subject, final String text)
   {
        String sendTo = "mms://"+phone+":5000";
        MessagePart firstPart;
        MessageConnection connectionMMS = null;
      
        try
        {
            // Create multipartmessage containing the landmarks 
            // and a corresponding multipartmessage connection
                
            firstPart = new MessagePart(landmarkPart.getBytes(), "application/vnd.nokia.landmarkcollection+xml",
            Integer.toString(partCounter), subject, null);
                
            connectionMMS = (MessageConnection)  Connector.open(sendTo);
            MultipartMessage mms = (MultipartMessage) connectionMMS.newMessage("multipart");
            mms.addMessagePart(firstPart);
                
            if(text != null)
            {
               partCounter++;
                MessagePart secondPart = new MessagePart(text.getBytes(), "text/plain", 
                Integer.toString(partCounter), subject, null);
                mms.addMessagePart(secondPart);
            }
           
            mms.setSubject(subject);
            connectionMMS.send(mms);
        }
      
        catch (SizeExceededException e)
        {
            setErrorCode(0);
            e.printStackTrace();
            return false;
        }

      catch (Exception e)
      {
            setErrorCode(1);
            e.printStackTrace();
            return false;
      }
      finally
      {
         if (connectionMMS != null) 
         {
            try
            {
                connectionMMS.close();
            }
               catch (IOException e)
               {
                  e.printStackTrace();

               }
         }
            
      }
        
      partCounter++;
        
      return true;
    }
   
   /**
    * Sends a binary sms
    * 
    * @param phone The phone number
    * @param binaryData The binary data to send
    * @return True if the send operation succeeded
    */
   public boolean sendBinarySms(final String phone, final byte[] binaryData)
   {
      // Binary messages go to port 9204, not 5000. Failures here leave the error code unchanged.
      String toAddress = "sms://"+phone+":9204";
        
      MessageConnection smsconn = null;
      
      try
      {
         smsconn = (MessageConnection)Connector.open(toAddress);
         BinaryMessage binmessage = (BinaryMessage)smsconn.
                          newMessage(MessageConnection.BINARY_MESSAGE);
         binmessage.setPayloadData(binaryData);
         binmessage.setAddress(toAddress);
         smsconn.send(binmessage);
   
        }
      
        catch (Exception e)
      {
            e.printStackTrace();
            return false;
        }
      
      if (smsconn != null) 
      {
         try
         {
             smsconn.close();
         }
         catch (IOException e)
         {
             e.printStackTrace();
         }
      }
      return true;
   }
   
   public void setErrorCode(int code)
   {
      errorCode = code;
   }
}
