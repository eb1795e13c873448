package com.vellevan.collectlibrary.helpers;

/**
 * GIS items of a program, filled from its program database (see GISHelper).
 */
public class GISItems {

	/**
	 * One map service of the program, from table MapService. The provider tells its kind:
	 * "BASE_LOCAL" a local tile package downloaded from the URL, other "BASE_" values a tiled base
	 * map service, "OVERLAY_DYN" a dynamic overlay service and "OVERLAY_KML" a KML overlay.
	 */
	public static class MapService {
		private int serviceId;
		private String name;
		private String provider;
		private String display;
		private String url;

		public int getServiceId() {
			return serviceId;
		}

		public void setServiceId(int serviceId) {
			this.serviceId = serviceId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getProvider() {
			return provider;
		}

		public void setProvider(String provider) {
			this.provider = provider;
		}

		/**
		 * The label shown in the layer lists.
		 */
		public String getDisplay() {
			return display;
		}

		public void setDisplay(String display) {
			this.display = display;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
}
