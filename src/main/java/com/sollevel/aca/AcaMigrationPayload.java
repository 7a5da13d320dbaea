/*
 * Holds the data of one ACA migration exchange as two plain string records, a request and a
 * response. Both are created empty together with the payload, so callers fill them through setters
 * and read them back through getters. Most setters ignore null, so a field keeps its earlier
 * value, starting from the empty string. Getters therefore return non-null text unless a null was
 * stored through one of the two response setters that accept it.
 */
package com.sollevel.aca;

public class AcaMigrationPayload
{
    /**
     * Inner class, not static, so each instance is tied to an enclosing AcaMigrationPayload; the
     * response field below creates the one each payload carries.
     */
    public class AcaMigrationResponse
    {
    	/**
    	 * Every field starts as the empty string, so a response that was never filled reads as
    	 * blanks rather than nulls.
    	 */
    	private String httpResponseCode 		= "";
    	private String error					= "";
    	private String acaMigrationResponseCode = "";
    	private String timestamp 				= "";
    	private String username 				= "";
		
    	public String getAcaMigarationResponseCode() 
    	{
			return acaMigrationResponseCode;
		}

		public String getError() 
		{
			return error;
		}

		public String getHttpResponseCode() 
		{
			return httpResponseCode;
		}

		public String getTimestamp() 
		{
			return timestamp;
		}

		public String getUsername() 
		{
			return username;
		}
		
		/**
		 * Keeps the previous value when given null; for example, after setting "X", a later call
		 * with null still leaves "X".
		 */
		public void setAcaMigarationResponseCode(String acaMigrationResponseCode2) 
		{
			if (acaMigrationResponseCode2 != null)
				acaMigrationResponseCode = acaMigrationResponseCode2;
		}

		public void setError(String error2) 
		{
			if (error2 != null)
				error = error2;
		}

		public void setHttpResponseCode(String httpResponseCode2) 
		{
			if (httpResponseCode2 != null)
				httpResponseCode = httpResponseCode2;
		}

		/**
		 * Stores the argument as given, null included, unlike the guarded setters above, so
		 * getTimestamp can return null after such a call.
		 */
		public void setTimestamp(String timestamp2) 
		{
			this.timestamp = timestamp2;
		}
		
		/**
		 * Like setTimestamp, stores the argument as given, so null is kept too.
		 */
		public void setUsername(String username2) 
		{
			this.username = username2;
		}
    }
    
    /**
     * Inner, non-static class describing the outgoing migration request: device, product, account
     * and contact fields as strings plus a request type; the payload's request field supplies one
     * instance.
     */
    public class AcaMigrationRequest 
    {
        /**
         * All string fields start empty and every setter below replaces a field only with a
         * non-null value, so no getter in this class returns null.
         */
        private String lang = "";
        private String targetPlatform = "";
        private String targetClass = "";
        private String productName = "";
        private String productVersion = "";
        private String guid = "";
        private String manufacturer = "";
        private String model = "";
        private String username = "";
        private String passwordPresent = "";
        private String profileId = "";
        private String customerId = "";
        private String timestamp = "";
        private String emailAddress = "";
        private String dialerId = "";
                
        /**
         * Starts as Undefined, and setRequestType ignores null, so getRequestType returns
         * Undefined until a non-null type is set.
         */
        private AcaRequestType requestType = AcaRequestType.Undefined;
        
        public String getCustomerid() 
        {
            return customerId;
        }
        public String getDialerId() 
        {
            return dialerId;
        }
        public String getEmailaddress() 
        {
            return emailAddress;
        }
        public String getGuid() 
        {
            return guid;
        }
        public String getLang() 
        {
            return lang;
        }
        public String getManufacturer() 
        {
            return manufacturer;
        }
        public String getModel() 
        {
            return model;
        }
        public String getPasswordpresent() 
        {
            return passwordPresent;
        }
        public String getProductname() 
        {
            return productName;
        }
        public String getProductversion() 
        {
            return productVersion;
        }
        public String getProfileid() 
        {
            return profileId;
        }
        public AcaRequestType getRequestType()
        {
            return requestType;
        }
        
        public String getTargetclass() 
        {
            return targetClass;
        }
        public String getTargetplatform() 
        {
            return targetPlatform;
        }
        public String getTimestamp() 
        {
            return timestamp;
        }
        public String getUsername() 
        {
            return username;
        }
        public void setCustomerid(String customerid) 
        {
            if (customerid != null) 
                customerId = customerid;
        }
        public void setDialerid(String dialerid) 
        {
            if (dialerid != null) 
                dialerId = dialerid;
        }
        
        public void setEmailaddress(String emailaddress) 
        {
            if (emailaddress != null) 
                emailAddress = emailaddress;
        }
        
        public void setGuid(String guid2) 
        {
            if (guid2 != null) 
                guid = guid2;
        }
        public void setLang(String lang2) 
        {
            if (lang2 != null) 
                lang = lang2;
        }
        public void setManufacturer(String manufacturer2) 
        {
            if (manufacturer2 != null) 
                manufacturer = manufacturer2;
        }
        
        public void setModel(String model2) 
        {
            if (model2 != null) 
                model = model2;
        }
        
        public void setPasswordpresent(String passwordpresent2) 
        {
            if (passwordpresent2 != null) 
                passwordPresent = passwordpresent2;
        }
        public void setProductname(String productname) 
        {
            if (productname != null) 
                productName = productname;
        }
        public void setProductversion(String productversion2) 
        {
            if (productversion2 != null) 
                productVersion = productversion2;
        }
        
        public void setProfileid(String profileid2) 
        {
            if (profileid2 != null) 
                profileId = profileid2;
        }
        
        public void setRequestType(AcaRequestType requestType2)
        {
            if (requestType2 != null)
                requestType = requestType2;
        }
        
        public void setTargetclass(String targetclass) 
        {
            if (targetclass != null) 
                targetClass = targetclass;
        }
        
        public void setTargetplatform(String targetplatform2) 
        {
            if (targetplatform2 != null) 
                targetPlatform = targetplatform2;
        }
        
        public void setTimestamp(String timestamp2) 
        {
            if (timestamp2 != null) 
                timestamp = timestamp2;
        }
        
        public void setUsername(String username2) 
        {
            if (username2 != null) 
                username = username2;
        }
    }
       
    /**
     * Both records are built with the payload, so request and response are non-null unless a
     * caller reassigns these public fields.
     */
    public AcaMigrationRequest        request = new AcaMigrationRequest();
    public AcaMigrationResponse       response = new AcaMigrationResponse();
}
