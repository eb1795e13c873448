package com.vellevan.collectlibrary.helpers;

import android.location.Location;

import java.text.DecimalFormat;

public class MGRSHelper {
	public static final double LOCATION_INIT_VAL = -9999;
	
	public static MGRSHelper _instance;
	
	public static double longitude = LOCATION_INIT_VAL;
	public static double latitude = LOCATION_INIT_VAL;
	
	public static MGRSHelper getInstance() {
		if (_instance == null) {
			_instance = new MGRSHelper();
		}
		return _instance;
	}
	
	/**
	 * Converts decimal degrees to a "D/1,M/1,S/1" string, e.g. 12.5 gives "12/1,30/1,0/1". Minutes
	 * and seconds are always non-negative; only the degree part carries a sign.
	 */
	public static String convertDegreeToDMS(double degfloat) {
    	Double dfDegree = Math.floor(degfloat);
		// Adding 1 to the floor of a negative value truncates toward zero, e.g. -12.5 floors to
		// -13 and becomes -12.
		if (dfDegree < 0)
			dfDegree=dfDegree+1;
		
	    Double dfFrac = Math.abs(degfloat - dfDegree);
		Double dfSec  = dfFrac * 3600.0;
		Double dfMinute = Math.floor(dfSec / 60.0);
		Double dfSecond = dfSec - (dfMinute * 60.0);
		
		// handle round up corner cases
		if (Math.rint(dfSecond) == 60.0)
		{
			dfMinute += 1.0;
			dfSecond = 0.0;
		}

		// A seconds carry can push minutes to 60, so this must run after the seconds check.
		if (Math.rint(dfMinute) == 60.0)
		{
			if (dfDegree < 0)
				dfDegree -= 1.0;
			else
				dfDegree += 1.0;
			dfMinute = 0.0;
		}
		
	    String degree = Integer.toString(dfDegree.intValue()) + "/1";
	    String minute = Integer.toString(dfMinute.intValue()) + "/1";
	    // Seconds below the rollover point are truncated, not rounded: 59.4 gives 59.
	    String second = Integer.toString(dfSecond.intValue()) + "/1";
	    return degree + "," + minute + "," + second;
	}
	
	/**
	 * The sentinel is set where the fields are declared, so latitude and longitude hold it until the
	 * first location update.
	 */
	private MGRSHelper(){
	}

	/**
	 * Call this method whenever a new location is received
	 */
	public static void updateLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
	}
	
	public static String ConvertCurrentLatLonToMGRS() {
		return ConvertLatLonToMGRS(latitude, longitude);
	}
	
	/**
	 * Converts a latitude/longitude in degrees to an MGRS grid reference
	 * with 1m precision. Returns null when both values are still LOCATION_INIT_VAL.
	 */
	public static String ConvertLatLonToMGRS(double latitude, double longitude) {
		String MGRS_result = null;
		
		// Both values must equal the sentinel; a real fix with one coordinate at -9999 is still
		// converted.
		if (latitude == LOCATION_INIT_VAL && longitude == LOCATION_INIT_VAL)
			//This means we haven't gotten a location update yet, so don't return coordinates
			return MGRS_result;
		
        double Deg2Rad = 0.017453292519943278;
        
        boolean IsSouth=false;

        if (latitude < 0) {
            IsSouth = true;
        }
        
        // 0.9996 is the UTM scale factor and the axes are the WGS84 ellipsoid; E0 is the 500 km
        // false easting.
        double F0 = 0.9996d; // scale factor
        double A1 = 6378137d * F0;  // axis
        double B1 = 6356752.3142d * F0;  // minor axis

        double K0 = 0d,  // true latitude for mercator projection (radians)
        N0 = 0d,  // northing of true origin
        E0 = 500000d;  // easting of true origin

        
        //Derived constants:
        double N1 = (A1 - B1) / (A1 + B1),
        N2 = N1 * N1,
        N3 = N2 * N1,
        E2 = (A1 * A1 - B1 * B1) / (A1 * A1);

        //Input parameters:
        double Longi = longitude;
        double Lat = latitude;
        
        //Expressed in radians:
        double K = Lat * Deg2Rad;
        double L = Longi * Deg2Rad;

        //Intermediate constants:
        double SINK = Math.sin(K);
        double COSK = Math.cos(K);
        double TANK = SINK / COSK;
        double TANK2 = TANK * TANK;
        double COSK2 = COSK * COSK;
        double COSK3 = COSK2 * COSK;
        double K3 = K - K0;
        double K4 = K + K0;

        // Central meridian of the 6-degree zone, e.g. longitude -77 gives floor(-12.83)*6+3 = -75.
        int Merid = (int)(Math.floor(longitude / 6d) * 6d + 3d); // Merid is nearest central meridian
        
        // Svalbard zones 31, 33, 35 and 37 are widened to 9 or 12 degrees, so 32, 34 and 36 are
        // not used there.
        if (latitude >= 72d && longitude >= 0d) {
            if (longitude < 9d) {
                Merid = 3;
            }
            else if (longitude < 21d) {
                Merid = 15;
            }
            else if (longitude < 33d) {
                Merid = 27;
            }
            else if (longitude < 42d) {
                Merid = 39;
            }
        }
        // Zone 32 is widened west to 3E for southern Norway.
        if (latitude >= 56d && latitude < 64d) {
            if (longitude >= 3d && longitude < 12d) {
                Merid = 9;
            }
        }

        double L0 = Merid * Deg2Rad;  // convert central meridian to radians

        double J3 = K3 * (1d + N1 + 5d / 4d * (N2 + N3));
        double J4 = 3d * (N1 + N2 + 7d / 8d * N3) * Math.sin(K3) * Math.cos(K4);
        double J5 = 15d / 8d * (N2 + N3) * Math.sin(2d * K3) * Math.cos(2d * K4);
        double J6 = 35d / 24d * N3 * Math.sin(3d * K3) * Math.cos(3d * K4);

        double m = (J3 - J4 + J5 - J6) * B1;  // Meridional Arc

        double Temp = 1d - E2 * SINK * SINK;
        double V = A1 / Math.sqrt(Temp);  // Radius of Curvature -> nu
        double R = V * (1d - E2) / Temp;  // Radius of Curvature -> rho

        double H2 = V / R - 1d;

        double P = L - L0;
        double P2 = P * P;
        double P4 = P2 * P2;

        J3 = m + N0;
        J4 = V / 2d * SINK * COSK;
        J5 = V / 24d * SINK * COSK3 * (5d - TANK2 + 9d * H2);
        J6 = V / 720d * SINK * COSK3 * COSK2 * (61d - 58d * TANK2 + TANK2 * TANK2);
        double North = J3 + P2 * J4 + P4 * J5 + P4 * P2 * J6;

        if (IsSouth) {
            // 10,000,000 m false northing keeps southern northings positive.
            North = North + 10000000d;
        }

        double J7 = V * COSK;
        double J8 = V / 6d * COSK3 * (V / R - TANK2);
        double J9 = V / 120d * COSK3 * COSK2;
        J9 = J9 * (5d - 18d * TANK2 + TANK2 * TANK2 + 14d * H2 - 58d * TANK2 * H2);

        double East = E0 + P * J7 + P2 * P * J8 + P4 * P * J9;

        int IEast = (int)Math.round(East);
        int INorth = (int)Math.round(North);

        //Save in MGRS format:
        String EastStr = ""
        + Integer.toString(Math.abs(IEast));

        String NorthStr = ""
        + Integer.toString(Math.abs(INorth));

        // Padding to 7 digits fixes the character positions the 100 km split below relies on.
        while (EastStr.length() < 7) {
            EastStr = "0" + EastStr;
        }
        while (NorthStr.length() < 7) {
            NorthStr = "0" + NorthStr;
        }

        // Only eastings 100000-899999 and latitudes -80 up to 84 get a grid reference.
        if (IEast >= 100000 && latitude >= -80 && IEast <= 899999 && latitude < 84)
        {
            // Example: IEast 323394 pads to "0323394", giving column 3 and remainder "23394".
            int In100kmE = Integer.parseInt(EastStr.substring(1, 2)); // second character of the padded easting indicates 100km column 
            int In100kmN = Integer.parseInt(NorthStr.substring(0, 2)); // first 2 characters of northern coordinate indicates 100km row
            String GRremainder = EastStr.substring(2, 7) + " " + NorthStr.substring(2, 7); // remainder
            
            String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ";  // no I or O
            
            // Latitude band index: 38.9/8-0.5 rounds to 4, so Pos 16 is "S"; -80 gives Pos 2, "C".
            int Pos = 10 + (int)Math.round(latitude / 8d - 0.5) + 2;
            // Merid-3 is always a multiple of 6, so the integer division is exact: -75 gives zone
            // 18.
            double LongZone = (Merid - 3) / 6 + 31;

            // latitude zone
            String LatZone = letters.substring(Pos, Pos+ 1);
            // Band X is stretched to 84N, so positions for 80-84 fall back to X.
            if (LatZone.equals("Y") || LatZone.equals("Z"))
            {
                LatZone = "X";
            }
            
            // Zone 18 with column 3 gives (3-9+144)%24 = 18, "U".
            Pos = (int)Math.abs((In100kmE - 9 + (8 * LongZone)) % 24);
            String E100km = letters.substring(Pos, Pos+ 1);

            // Row letters cycle through the first 20 letters only (A-V). Zone 18 with row 43 gives
            // (43+5)%20 = 8, "J".
            if (LongZone % 2 == 0)
            {
                Pos =(In100kmN + 5) % 20; // even longitude zone, start from row F
            }
            else
            {
                Pos = (In100kmN) % 20; // odd longitude zone, start from row A
            }
            String N100km = letters.substring(Pos, Pos+ 1);
            // "#" prints the zone as an integer without ".0". Full example: "18SUJ 23394 07395".
            DecimalFormat df = new DecimalFormat("#");
            MGRS_result = df.format(LongZone) + LatZone + E100km + N100km + " " + GRremainder;
        } else {
            MGRS_result = "outside UTM grid area";
        }

        return MGRS_result;
	}
}
