/*
 * Simple XML mapping of a map service in mobile form: every tile and zoom element of the full
 * record is required, with no dates or flags.
 */
package com.vellevan.rdmscollect.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class MapServiceMobileDTO extends BaseDTO {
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
}
