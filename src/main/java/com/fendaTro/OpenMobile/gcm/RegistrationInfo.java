/*
 * Collects a client's registration details through a nested builder and exposes them through
 * getters on a RegistrationInfo that has no setters. A caller constructs RegistrationInfoBuilder
 * with the registration, profile and customer IDs, chains any optional setters, then calls build.
 * The private constructor copies every builder field once. Optional fields start as empty strings,
 * while the three constructor IDs hold whatever was passed, null included. The builder's oldId
 * value ends up in oldRegId, and manufacturer is read through getmanufacturerName.
 */
package com.fendaTro.OpenMobile.gcm;

/** 
 * Holds the registration details of the client.
 * 
 * Note; its immutable
 * 
 * */
class RegistrationInfo {

	/**
	 * Mutable staging object: each setter overwrites one field and returns this for chaining.
	 * build may be called more than once, and each call snapshots the current values into a new
	 * instance.
	 */
	public static class RegistrationInfoBuilder {

		private String bundleClass = "";
		private String regId;
		private String profileId;
		private String customerId;
		private String domain = "";
		private String userId = "";
		private String guid = "";
		private String productVersion = "";
		private String platform = "";
		private String language = "";
		private String osVersion = "";
		private String manufacturer = "";
		private String model = "";
		private String oldId = "";
		private String prodName = "";
		private String prefix = "";

		/**
		 * These three IDs have no default and are stored exactly as given, with no null or empty
		 * check.
		 */
		public RegistrationInfoBuilder(String regId, String profileId, String custId) {
			this.regId = regId;
			this.profileId = profileId;
			this.customerId = custId;
		}

		public RegistrationInfo build() {
			return new RegistrationInfo(this);
		}

		public RegistrationInfoBuilder bundleClass(String bundleClass) {
			this.bundleClass = bundleClass;
			return this;
		}

		public RegistrationInfoBuilder domain(String domain) {
			this.domain = domain;
			return this;
		}

		public RegistrationInfoBuilder guid(String guid) {
			this.guid = guid;
			return this;
		}

		public RegistrationInfoBuilder language(String language) {
			this.language = language;
			return this;
		}

		public RegistrationInfoBuilder manufacturer(String manufacturer) {
			this.manufacturer = manufacturer;
			return this;
		}

		public RegistrationInfoBuilder model(String model) {
			this.model = model;
			return this;
		}

		public RegistrationInfoBuilder oldId(String oldId) {
			this.oldId = oldId;
			return this;
		}

		public RegistrationInfoBuilder osVersion(String osVersion) {
			this.osVersion = osVersion;
			return this;
		}

		public RegistrationInfoBuilder platform(String platform) {
			this.platform = platform;
			return this;
		}

		public RegistrationInfoBuilder prefix(String prefix) {
			this.prefix = prefix;
			return this;
		}

		public RegistrationInfoBuilder prodName(String prodName) {
			this.prodName = prodName;
			return this;
		}

		public RegistrationInfoBuilder productVersion(String productVersion) {
			this.productVersion = productVersion;
			return this;
		}

		public RegistrationInfoBuilder userId(String userId) {
			this.userId = userId;
			return this;
		}

	}

	private String bundleClass;
	private String regId;
	private String profileId;
	private String customerId;
	private String domain;
	private String userId;
	private String guid;
	private String productVersion;
	private String platform;
	private String language;
	private String osVersion;
	private String manufacturer;
	private String model;
	private String oldRegId;
	private String prodName;
	private String prefix;

	/**
	 * Values are copied here once, so later changes to the builder do not reach an instance that
	 * is already built.
	 */
	private RegistrationInfo(RegistrationInfoBuilder builder) {
		this.regId = builder.regId;
		this.customerId = builder.customerId;
		this.profileId = builder.profileId;
		this.userId = builder.userId;
		this.guid = builder.guid;
		this.productVersion = builder.productVersion;
		this.platform = builder.platform;
		this.language = builder.language;
		this.osVersion = builder.osVersion;
		this.manufacturer = builder.manufacturer;
		this.model = builder.model;
		this.oldRegId = builder.oldId;
		this.prodName = builder.prodName;
		this.domain = builder.domain;
		this.prefix = builder.prefix;
		this.bundleClass = builder.bundleClass;
	}

	public String getBundleClass() {
		return bundleClass;
	}

	public String getCustomerId() {
		return customerId;
	}

	public String getDomain() {
		return domain;
	}

	public String getGuid() {
		// Like getUserId, this maps null to an empty string; guid can only be null if null was
		// passed to the builder's guid setter, since its default is empty.
		return guid == null ? "" : guid;
	}

	public String getLanguage() {
		return language;
	}

	public String getModel() {
		return model;
	}

	public String getOldRegId() {
		return oldRegId;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getPlatform() {
		return platform;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getProdName() {
		return prodName;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public String getProfileId() {
		return profileId;
	}

	public String getRegId() {
		return regId;
	}

	public String getUserId() {
		// Other getters such as getDomain have no such mapping and return null if null was set
		// through the builder.
		return userId == null ? "" : userId;
	}

	/**
	 * Returns the value set through the builder's manufacturer method, which is empty by default.
	 */
	public String getmanufacturerName() {
		return manufacturer;
	}

}
