/*
 * Builds an identifier string from the authFormat template and the values given through the
 * setters, which must be called before naiString. naiString copies plain template characters and
 * replaces %p, %a, %u, %d and %s with the provider prefix, customer prefix, user name, domain and
 * provider suffix. It then logs the result and returns it.
 */
package com.sollevel.util;

import com.sollevel.config.ConfigManager;

/*
 * Builds the NAI string from the configured authentication format.
*/
public class NaiBuilder
{
   private static String             TAG               = "";

   private String                    providerPrefix    = "";

   private String                    uniqueSid         = "";

   private String                    customerPrefix    = "";

   private String                    userName          = "";

   private String                    eccUserName       = "";

   private String                    domain            = "";

   private String                    providerSuffix    = "";

   private String                    authFormat        = "";

   private boolean                   networkUsidEnabled = false;

   private final String              separator         = "@";

   /**
    * Defaults to true, so %p prefers eccUserName unless setiSEELEnabled(false) is called.
    */
   private boolean                   iseelEnabled      = true;
   
   private boolean                   dynPasswordAuthEnabled = false;

 
   /**
    * Deletes the last character when the buffer, ignoring surrounding whitespace, ends with '@';
    * %d relies on this to drop the separator before a missing domain.
    */
   private void removeTrailingSeparator(StringBuffer naiStr)
   {
      try
      {
         if (naiStr.toString().trim().endsWith(separator))
         {
            naiStr.deleteCharAt(naiStr.length() - 1);
         }
      } catch (StringIndexOutOfBoundsException e)
      {
         OmLogger.e(TAG, "Exception: " + e.getMessage());
      }
   }

   public String naiString(ConfigManager configManager)
   {
      StringBuffer sb = new StringBuffer();
      // Concatenation turns a null authFormat into the text "null", which is then copied as plain
      // characters.
      String authFormatTx = "" + authFormat
             + "";

      boolean blankDomain = !CredentialUtils.isDomainConfigured(configManager);

      OmLogger.d(TAG, "authFormat: " + authFormatTx); //NO I18N

      // percentage is true only for the character right after an unpaired '%'; "%%" emits one '%',
      // and a '%' followed by any character other than p, a, u, d or s emits nothing for either.
      boolean percentage = false;
      for (int i = 0; i < authFormatTx.length(); ++i)
      {
         char chr = authFormatTx.charAt(i);
         if (chr == '%')
         {
            if (percentage)
            {
               sb.append(chr);
            }
         } else
         {
            if (percentage)
            {
               // After the prefix, at most one qualifier and '/' follow: eccUserName when dynamic
               // password auth is off, iseelEnabled is true and it is non-empty, otherwise
               // uniqueSid when networkUsidEnabled is set and it is non-empty.
               if (chr == 'p')
               {
                  sb.append(providerPrefix);
                  if (!dynPasswordAuthEnabled && iseelEnabled && !StringUtil2.isNullOrEmpty(eccUserName))
                  {
                     sb.append(eccUserName);
                     sb.append('/');
                  } else if (networkUsidEnabled && !StringUtil2.isNullOrEmpty(uniqueSid))
                  {
                     sb.append(uniqueSid);
                     sb.append('/');
                  }
               } else if (chr == 'a')
               {
                  sb.append(customerPrefix);
               } else if (chr == 'u')
               {
                  sb.append(userName);
               } else if (chr == 'd')
               {
                  if (!blankDomain && !StringUtil2.isNullOrEmpty(domain))
                  {
                     sb.append(domain);
                  } else
                  {
                     removeTrailingSeparator(sb); // NO I18N
                  }
               } else if (chr == 's')
               {
                  sb.append(providerSuffix);
               }
            } else
            {
               sb.append(chr);
            }
         }

         // Resetting after a "%%" pair keeps a third '%' from being read as a literal, so "%%%u"
         // gives '%' then the user name.
         if ((chr == '%') && (percentage == false))
         {
            percentage = true;
         } else
         {
            percentage = false;
         }
      }
      if (!StringUtil2.isNullOrEmpty(uniqueSid) && !uniqueSid.contains("##USID##"))
         OmLogger.i(TAG, new Object[] { String.format("USID : %s", uniqueSid) }); //NO I18N
      if(!sb.toString().contains("##USERNAME##")) {
    	  String nai = AppUtil.obfuscateParam(sb.toString(), userName, 2, true);
    	  OmLogger.i(TAG, new Object[] { String.format( "NAI output : %s", nai) }); //NO I18N
      }
      return sb.toString();

   }

   public void setAuthFormat(String authFormat)
   {
      this.authFormat = authFormat;
   }

   public void setCustomerPrefix(String customerPrefix)
   {
      this.customerPrefix = customerPrefix;
   }

   public void setDomain(String domain)
   {
      this.domain = domain;
   }

   public void setDynPasswordAuthEnabled(boolean dynPasswordAuthEnabled) {
		this.dynPasswordAuthEnabled = dynPasswordAuthEnabled;
	}

   public void setEccUserName(String eccUserName)
   {
      this.eccUserName = eccUserName;
   }

   public void setNetworkUSIDEnabled(boolean networkUSIDEnabled)
   {
      this.networkUsidEnabled = networkUSIDEnabled;
   }

   public void setProviderPrefix(String providerPrefix)
   {
      this.providerPrefix = providerPrefix;
   }

   public void setProviderSuffix(String providerSuffix)
   {
      this.providerSuffix = providerSuffix;
   }

   public void setUniqueSID(String uniqueSID)
   {
      this.uniqueSid = uniqueSID;
   }

   public void setUserName(String userName)
   {
      this.userName = userName;
   }

   public void setiSEELEnabled(boolean isBrandEELEnabled)
   {
      this.iseelEnabled = isBrandEELEnabled;
   }

   @Override
   public String toString()
   {
      return "authFormat= " + this.authFormat + " provPrefix=" + this.providerPrefix + " usid=" + this.uniqueSid + " custPrefix="
            + this.customerPrefix + " user=" + this.userName + " domain=" + this.domain + " provSuffix=" + this.providerSuffix;
   }
}
