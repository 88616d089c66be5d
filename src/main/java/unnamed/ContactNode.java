package unnamed;

import com.nokia.mid.appl.search.SearchController;
import com.nokia.mid.appl.search.SearchMIDlet;

import java.util.Hashtable;

public class ContactNode extends ActionHandler {

    public String text;
    public String url;
    public String summary;
    public String detail;
    public String price;
    public String currency;
    public String status;
    public String orderNumber;
    public String deliveryDate;
    public String note;
    
    public String contact;
    public String region;
    public String message;
    public String reference;
    public String label2;
    public String code;
  
    
    private ContactInfo payload = new ContactInfo();
    
    
    
    public ContactNode(){
        super(111);
    }
    
    public String computeContentWidth(){
        return text;
    }
    
    public void expandTags(String text){
        this.text = text;
    }
    
    
     

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel2() {
        return label2;
    }

    public void setLabel2(String label2) {
        this.label2 = label2;
    }
    public boolean dispatchEvent(SearchController h,int type){
        int count = 0;
	//Only event type 3 is handled
	if(type!=3)return false;
                
        Hashtable data = new Hashtable();
        data.put("cmd","result");
        data.put("country",DeviceInfo.getCountryCode());
        data.put( "actionuid" , getParamOr("4","") );
        data.put("ordnum",this.getOrdinal());
        data.put("pluginuid",h.getCurrentPlugin().uid);
        data.put("phoneid",DeviceInfo.getImeiHash());
        data.put("APPVERSION", SearchMIDlet.getAppVersion());
        
        AnalyticsThread req = new AnalyticsThread();
        req.sendRequest(data,false);
            
            
       return attachPayload(this,h);
       
    }
    
   public ContactInfo getPayload() {
        return payload;
    }

    public void setPayload(ContactInfo payload) {
        this.payload = payload;
    }
    
    private boolean attachPayload(UiComponent c,SearchController h){
        if(getVisibilityMode()==0)return false;
                    
        if(getPayload()!=null){
            h.saveContact(getPayload());
            return true;
        }else{
            
            return false;
        }
    }
    
     
    public void copyFrom(ContactNode that){
        super.copyFrom(that);
        
        this.setContact(that.getContact());
        this.setRegion(that.getRegion());
        this.setMessage(that.getMessage());
        this.setReference(that.getReference());
        this.setLabel2(that.getLabel2());
        this.setCode(that.getCode());
        this.setOrderNumber(that.getOrderNumber());
        this.setDeliveryDate(that.getDeliveryDate());
        this.setCurrency(that.getCurrency());
        this.expandTags(that.computeContentWidth());
        this.setNote(that.getNote());
        this.setSummary(that.getSummary());
        this.setStatus(that.getStatus());
        
        setPayload(that.getPayload());
        
        setDetail(that.getDetail());
        
        
        setPrice(that.getPrice());
        setUrl(that.getUrl());
        
    }
    
   
}
