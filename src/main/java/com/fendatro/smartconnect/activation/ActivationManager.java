/*
 * Models the reply to an activation request as a tree of read-only holders. The top-level response
 * carries a status string plus a profile, a principal, a DS registration result and client info.
 * The profile holds job data, whose resource list describes each resource's name, URL and flags.
 * No type has a setter or a constructor that assigns fields, so the shown code only reads values.
 * Some getters are package-private, which limits what code outside this package can read.
 */
package com.fendatro.smartconnect.activation;

import com.cytaren.proguard.NonObfuscateable;

import java.util.List;

class ActivationManager {
	private static String TAG="OM.ActivationManager";
	
	/**
	 * Root of the reply. Each accessor returns the stored reference as it is, so a missing section
	 * reads as null and callers must check it before descending.
	 */
	public static class ActivationResponse implements NonObfuscateable {
		private String status;
		private Profile profile;
		private Principal principal;
		private DSRegisterResponse dsRegisterResponse;
		private ClientInfo clientInfo;
		public ClientInfo getClientInfo() {
			return clientInfo;
		}
		DSRegisterResponse getDSRegisterResponse() {
			return dsRegisterResponse;
		}
		Principal getPrincipal() {
			return principal;
		}
		public Profile getProfile() {
			return profile;
		}
	
		public String getStatus() {
			return status;
		}
	}
	

	/**
	 * Account part of the reply. getJobData is package-private, while the string getters are
	 * public.
	 */
	public static class Profile implements NonObfuscateable {
		public String getCustomerId() {
			return customerId;
		}
		JobData getJobData() {
			return jobData;
		}
		public String getPin() {
			return pin;
		}
		public String getProfileId() {
			return profileId;
		}
		public String getProfileVersion() {
			return profileVersion;
		}

		private JobData jobData;
		private String customerId;
		private String pin;
		private String profileId;
		private String profileVersion;
	}
	public static class ClientInfo implements NonObfuscateable {
		public String getDialerId() {
			return dialerId;
		}
		private String dialerId;
	}
	
	/**
	 * getID returns the jobId field. Every value, including date, is kept as an unparsed string.
	 */
	public static class JobData implements NonObfuscateable {
		public List<Resource> getResources() {
			return resources;
		}
		public String getService() {
			return service;
		}
		public String getStatusRequired() {
			return statusRequired;
		}
		public String getInitiatedBy() {
			return initiatedBy;
		}
		public String getDate() {
			return date;
		}
		public String getID() {
			return jobId;
		}
		private List<Resource> resources;
		private String service;
		private String statusRequired;
		private String initiatedBy;
		private String date;
		private String jobId;
	}
	
	/**
	 * One entry of a job's resource list. The encrypted, signed and compressed flags are strings
	 * rather than booleans, so callers compare text.
	 */
	public static class Resource implements NonObfuscateable {
		public String getEncrypted() {
			return encrypted;
		}
		public String getName() {
			return name;
		}
		public String getUrl() {
			return url;
		}
		public String getDirection() {
			return direction;
		}
		public String getSigned() {
			return signed;
		}
		String getCompressed() {
			return compressed;
		}
		private String encrypted;
		private String name;
		private String url;
		private String direction;
		private String signed;
		private String compressed;
	
	}
	
	/**
	 * errCode is a primitive int, so an absent code reads as 0 rather than null.
	 */
	public static class DSRegisterResponse implements NonObfuscateable {
		public String getErrMsg() {
			return errMsg;
		}
		public String getStatus() {
			return status;
		}
		int getErrCode() {
			return errCode;
		}
		private int errCode;
		private String errMsg;
		private String status;
	}
	
	/**
	 * authToken, credType and secret are readable only within this package; the other fields have
	 * public getters.
	 */
	public static class Principal implements NonObfuscateable {
		public String getActivationEmail() {
			return activationEmail;
		}
		String getAuthToken() {
			return authToken;
		}
		String getCredType() {
			return credType;
		}
		public String getDomain() {
			return domain;
		}
		public String getPassword() {
			return password;
		}
		public String getPrefix() {
			return prefix;
		}
		String getSecret() {
			return secret;
		}
		public String getUserName() {
			return userName;
		}
		private String activationEmail;
		private String authToken;
		private String credType;
		private String domain;
		private String password;
		private String prefix;
		private String secret;
		private String userName;
	}
	
}
