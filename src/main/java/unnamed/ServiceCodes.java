/*
 * Maps service group codes to the codes they contain and answers membership questions over a fixed
 * list of known groups. isKnownCode and findGroupOf both walk knownCodes in order, expand each
 * entry with getGroupMembers and compare with equals. The order of knownCodes therefore decides
 * which group wins when a code belongs to several.
 */
package unnamed;

public class ServiceCodes {
   /**
    * Every entry here must have a branch in getGroupMembers. The lookups below read group.length
    * without a null check, so an unmapped entry would throw NullPointerException.
    */
   private static String[] knownCodes = {
        "257",
        "258",
        "513",
        "769",
        
        "1281",
        "1282",
        "2305",
        "2310",
        "3000",
        "3600",
        "4000",
        "5000",
        "5100",
        "5200",
        "5300",
   };    
    
    
    
   /**
    * Returns the member codes of a group code, or null for an unknown group
    * 
    */
   public static String[] getGroupMembers(String aGroupCode){
       // Each call builds a new array, and null or unknown codes give null. A group need not
       // contain its own code: "3000" expands to "3150", and "2305" and "2310" expand to "lat" and
       // "long" rather than numeric codes.
       if(aGroupCode==null){
           return null;
           
       }
       
       if(aGroupCode.equals("769")){
                 return new String[] {
                     "769",
                     "770",
                     "771",
                     "772",
                     "773",
                     "774",
                     "775",
                     "776",
                     "777",
                     "778",
                     "779",
                     "780",
                     "781",
                     "782",
                     "783",
                     "784",
                     "785",
                     "786",
                     "787",
                     "788",
                     "789",
                     "790", 
                     };
       }else if(aGroupCode.equals("257")){
           return new String[] { aGroupCode };
       
       }else if(aGroupCode.equals("513")){
           return new String[] { aGroupCode };
           
       }else if(aGroupCode.equals("3000")){
           return new String[] { "3150" };
           
       }else if(aGroupCode.equals("2310")){
           return new String[] { "lat","long" };
           
       }else if(aGroupCode.equals("1282")){
           return new String[] { "1281" };
           
       }else if(aGroupCode.equals("258")){
           return new String[] { "258","259" };
           
       }else if(aGroupCode.equals("1281")){
           return new String[] { "1281" };
           
       }else if(aGroupCode.equals("2305")){
           return new String[] { "lat","long" };
           
       }else if(aGroupCode.equals("3600")){
           return new String[] { "3750" };
           
       }else if(aGroupCode.equals("4000")){
           return new String[] { "4150" };
           
       }else if(aGroupCode.equals("5000")){
           return new String[] { "5150" };
           
       }else if(aGroupCode.equals("5100")){
           return new String[] { "5101","5102","5103" };
           
       }else if(aGroupCode.equals("5200")){
           return new String[] { "5201" };
           
       }else if(aGroupCode.equals("5300")){
           return new String[] {
               "5308",
               "5103",
               "5301",
               "5302",
               "5303",
               "5304",
               "5305",
               "5306",
               "5307",
               "5309",
               "5310",
               "5311",
               "5312",
               "5313",
           
           };
           
       }else if(aGroupCode.equals("5400")){
           // 5400 expands to the same 22 codes as 769. Because 5400 is not in knownCodes, the
           // lookups reach these codes only through 769.
           return new String[] {
                     "769",
                     "770",
                     "771",
                     "772",
                     "773",
                     "774",
                     "775",
                     "776",
                     "777",
                     "778",
                     "779",
                     "780",
                     "781",
                     "782",
                     "783",
                     "784",
                     "785",
                     "786",
                     "787",
                     "788",
                     "789",
                     "790", 
                     };
       }
       
       
       return null;
   }
   
   
   
   /**
    * A group code counts as known only if it is one of its own members. isKnownCode("3150") is
    * true, while isKnownCode("3000") is false because 3000 expands only to 3150.
    */
   public static boolean isKnownCode(String aCode){
       if(aCode==null)return false;
      
       
          for(int i = 0;i<knownCodes.length;i++){
              String[] group  = getGroupMembers(knownCodes[i]);
              
              for(int k = 0;k<group.length;k++){
                  if(aCode.equals(group[k])){
                   return true;
               }
              }
           
           
         }
       
      
       return false;   
   }
   
   
   /**
    * Returns the first group, in knownCodes order, that contains the code, or null if none does.
    * Example: "1281" is in both the 1281 and 1282 groups and yields "1281"; "5103" is in 5100 and
    * 5300 and yields "5100". The code must be non-null, since it is compared with equals without a
    * check.
    */
   public static String findGroupOf(String aCode){
       for(int i = 0;i<knownCodes.length;i++){
      
           String[] group  = getGroupMembers(knownCodes[i]);
              
           for(int k = 0;k<group.length;k++){
                if(aCode.equals(group[k])){
                   return knownCodes[i];
               }
           }
       }    
       return null; 
    }
            
}
