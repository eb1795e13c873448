/*
 * Builds a list of map services from the map service records in a program's database. Each refresh
 * replaces the public list, and getGISServices refreshes before it returns.
 */
package com.vellevan.collectlibrary.helpers;

import android.util.Log;

import com.vellevan.rdmscollect.objects.MapServiceMobileDTO;
import com.vellevan.rdmscollect.storage.MapServiceMobileDTOStorage;

import java.util.ArrayList;
import java.util.List;

public class GISHelper {
	public ArrayList<GISItems.MapService> gisServiceList;

	/**
	 * If the program id is negative or its database cannot be found, the refresh changes nothing,
	 * and this returns the previous list, which may be null.
	 */
	public ArrayList<GISItems.MapService> getGISServices(int programId) {
		refreshGISServiceList(programId);
		return gisServiceList;
	}
	
	public void refreshGISServiceList(int programId)
	{
		if (programId>=0)
		{
			ProgramDBHelper db = UserHelper.getProgramDB(programId);
			if (null!=db)
			{
				List<MapServiceMobileDTO> dtoList = MapServiceMobileDTOStorage.getAllMapServices(db);
				// The list is rebuilt at the exact size of the stored records, so services from an
				// earlier program do not remain.
				gisServiceList = new ArrayList<GISItems.MapService>(dtoList.size());
				for (MapServiceMobileDTO gsvc : dtoList)
				{
					GISItems.MapService gs = new GISItems.MapService();
					gs.setServiceId(gsvc.Id);
					gs.setName(gsvc.Name);
					gs.setProvider(gsvc.Provider);
					gs.setDisplay(gsvc.Display);
					gs.setUrl(gsvc.URL);
					gisServiceList.add(gs);
				}
			}
			else
			{
				Log.v("GISHelper","refreshMapServiceList(): program db is NULL!!!");
			}
		}
	}
	

}
