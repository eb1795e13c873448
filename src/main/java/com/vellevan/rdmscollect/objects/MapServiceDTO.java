/*
 * Simple XML mapping of a full map service record: provider, URL, zoom range, projection, extent,
 * tile size, origin, zooms, extension and display.
 */
package com.vellevan.rdmscollect.objects;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class MapServiceDTO extends BaseDTO {
	@Element
	public int Id;
	
	@Element
	public String Name;
	
	@Element
	public String Provider;
	
	@Element
	public boolean Enabled;
	
	@Element
	public String URL;
	
	/**
	 * MinZoom and MaxZoom are plain ints that the class does not check against each other.
	 */
	@Element
	public int MinZoom;
	
	@Element
	public int MaxZoom;
	
	@Element
	public String Projection;
	
	@Element
	public String Extent;
	
	@Element
	public int TileWidth;
	
	@Element
	public int TileHeight;
	
	@Element
	public String Origin;
	
	@Element
	public String Zooms;
	
	@Element
	public String Extension;
	
	@Element
	public String Display;
	
	/**
	 * Only the dates and the deleted and active flags are optional.
	 */
	@Element(required=false)
	public Date DateCreated;
	
	@Element(required=false)
	public Date DateUpdated;
	
	@Element(required=false)
	public boolean isDeleted;
	
	@Element(required=false)
	public boolean isActive;
}
