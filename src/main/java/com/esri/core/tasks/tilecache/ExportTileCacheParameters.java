package com.esri.core.tasks.tilecache;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.geoprocessing.GPFeatureRecordSetLayer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Parameters for tile cache generation.
 */
public class ExportTileCacheParameters extends TaskParameters {

  /**
   * Represents the method in which the levels of detail for the exported tile cache should be defined.
   * Values: <ul>
   * <li>ID - Level(s) to be exported will be defined by a string representing a lod id or comma seperated list of
   * lod ids or range of lod ids, in the format of low-high.</li>
   * </ul>
   */
  public enum ExportBy {

    /**
     * Level(s) to be exported will be defined by a string representing a lod id or comma seperated list of lod ids
     * or range of lod ids, in the format of low-high.
     */
    ID("levelId");

    private String _value;

    private ExportBy(String value) {
      _value = value;
    }

    public String getValue() {
      return _value;
    }

    /**
     * Any string other than "levelId", including null, maps to null rather than throwing.
     */
    public static ExportBy fromString(String v) {
      if ("levelId".equals(v)) {
        return ID;
      }
      return null;
    }

    @Override
    public String toString() {
      return _value;
    }
  }

  private static final long serialVersionUID = 1L;

  private static final String AREA_OF_INTEREST_FIELD = "area_of_interest";
  private static final String RECOMPRESS_FIELD = "optimizeTilesForSize";
  private static final String RECOMPRESSION_QUALITY_FIELD = "compressionQuality";
  private static final String LEVELS_FIELD = "levels";
  private static final String EXPORT_BY_FIELD = "exportBy";
  private static final String TILE_PACKAGE_FIELD = "tile_package";

  private boolean _recompressTileCache;
  private int _recompressionQuality;

  private boolean _createAsTilePackage;
  private double[] _levels;
  private ExportBy _exportBy = ExportBy.ID;
  /**
   * NaN marks the range as unset. _usingRange, not these values, decides whether the range or
   * _levels is sent.
   */
  private double _minRange = Double.NaN;
  private double _maxRange = Double.NaN;
  private boolean _usingRange = false;


  private Geometry _areaOfInterest;
  private SpatialReference _areaOfInterestSR;

  /**
   * Default constructor
   */
  private ExportTileCacheParameters() {
  }

  /**
   * Creates an instance of the ExportTileCacheParameters with range specified in query parameters.
   * @param createAsTilePackage - Specifies whether to create a tile cache or tile package
   * @param minLevelOfDetail - Specifies the start level for the area of interest to be exported
   * @param maxLevelOfDetail - Specifies the end level for the area of interest to be exported
   * @param areaOfInterest - The area of interest to be exported.
   * @param SpatialRef - SpatialReference of the provided geometry.
   */
  public ExportTileCacheParameters(boolean createAsTilePackage, int minLevelOfDetail, int maxLevelOfDetail, Geometry areaOfInterest, SpatialReference SpatialRef) {
    // This constructor always selects range mode. _levels stays null, so generateLevels never
    // reads it.
    _createAsTilePackage = createAsTilePackage;
    _minRange = minLevelOfDetail;
    _maxRange = maxLevelOfDetail;
    _usingRange = true;
    _exportBy = ExportBy.ID;
    _areaOfInterest = areaOfInterest;
    _areaOfInterestSR = SpatialRef;
  }

  /**
   * Creates an instance of ExportTileCacheParameters.
   * @param createAsTilePackage - If true, a tile package will be created, otherwise a tile cache will be created.
   * @param levels - The lods to be used for generation. Must use the lod id.
   * @param exportBy - Method in which the levels of detail for the exported tile cache should be defined. See {@link ExportBy}
   * @param areaOfInterest - The area of interest to be exported.
   * @param SpatialRef - SpatialReference of the provided geometry.
   */
  public ExportTileCacheParameters(boolean createAsTilePackage, double[] levels, ExportBy exportBy, Geometry areaOfInterest, SpatialReference SpatialRef) {
    _createAsTilePackage = createAsTilePackage;
    _levels = levels;
    _exportBy = exportBy;
    _areaOfInterest = areaOfInterest;
    _areaOfInterestSR = SpatialRef;
  }

  /**
   * Specifies whether the tile package should attempt to recompress the tiles.
   * @return True to recompress the tile package when reformatting, false otherwise.
   */
  public boolean getRecompressTileCache() {
    return _recompressTileCache;
  }

  /**
   * Specifies whether the tile package should attempt to recompress the tiles.
   * @param recompressTileCache - True to recompress the tile package when reformatting, false otherwise.
   */
  public void setRecompressTileCache(boolean recompressTileCache) {
    _recompressTileCache = recompressTileCache;
  }

  /**
   * Determines the recompression quality. This is in the range 0 to 100.
   * This value is not sent in the request if RecompressTileCache == false.
   * @return The recompression quality.
   */
  public int getRecompressionQuality() {
    return _recompressionQuality;
  }

  /**
   * Determines the recompression quality. This is in the range 0 to 100.
   * This value is not sent in the request if RecompressTileCache == false.
   * @param recompressionQuality - The recompression quality.
   */
  public void setRecompressionQuality(int recompressionQuality) {
    // Both bounds are inclusive, so 0 and 100 are accepted.
    if(recompressionQuality < 0 || recompressionQuality > 100)
      throw new IllegalArgumentException("Recompression quality must be in range 0-100");

    _recompressionQuality = recompressionQuality;
  }
  
  /**
   * Gets the minimum level of detail for the area of interest.
   * All levels between and including min and max levels are processed.
   * @return The start level for the area of interest to be exported
   */
  public int getMinLevelOfDetail() {
    // The range is stored as a double because fromJson parses it from text. Ceil rounds a
    // fractional level up, so "2.5-7" reads back as 3.
    return (int)Math.ceil(_minRange);
  }
  
  /**
   * Sets the start level for the area of interest to be exported.
   * All levels between and including min and max levels are processed.
   * Must be used together with {@link #setMaxLevelOfDetail(int)}
   * @param minLevelOfDetail - Specifies the start level for the area of interest to be exported
   */
  public void setMinLevelOfDetail(int minLevelOfDetail) {
    // Setting either bound switches to range mode. Any _levels already set is kept but ignored by
    // generateLevels until setLevels is called.
    _exportBy = ExportBy.ID;
    _usingRange = true;
    _minRange = minLevelOfDetail;
  }

  /**
   * Gets the maximum level of detail for the area of interest.
   * All levels between and including min and max levels are processed.
   * Range defined by {@link #setMinLevelOfDetail(int)}
   * @return The end level for the area of interest to be exported
   */
  public int getMaxLevelOfDetail() {
    return (int)Math.ceil(_maxRange);
  }
  
  /**
   * Sets the end level for the area of interest to be exported.
   * All levels between and including min and max levels are processed.
   * Must be used together with {@link #setMinLevelOfDetail(int)}
   * @param maxLevelOfDetail - Specifies the end level for the area of interest to be exported
   */
  public void setMaxLevelOfDetail(int maxLevelOfDetail) {
    _exportBy = ExportBy.ID;
    _usingRange = true;
    _maxRange = maxLevelOfDetail;
  }

  /**
   * Gets the list of levels to be exported.
   * @return The levels to be used for generation.
   */
  public double[] getLevels() {
    return _levels;
  }

  /**
   * Defines the list of levels to be exported.
   * @param levels - The levels to be used for generation. Must use the lod id.
   */
  public void setLevels(double[] levels) {
    // This switches back to list mode. The min and max range values are left in place and still
    // count in equals and hashCode.
    _usingRange = false;
    _levels = levels;
  }

  @Override
  public Map<String, String> generateRequestParams() throws Exception {
    Map<String, String> params = new HashMap<String, String>();

    // Request parameters are all strings, so booleans are written as "true" or "false".
    params.put(TILE_PACKAGE_FIELD, _createAsTilePackage ? "true" : "false");

    //export extent is always the default
    params.put("export_extent", "DEFAULT");
    
    String levelsRequest = generateLevels();
    params.put(LEVELS_FIELD, levelsRequest);

    params.put(EXPORT_BY_FIELD, _exportBy.getValue());
    params.put(RECOMPRESS_FIELD, _recompressTileCache ? "true" : "false");

    // The quality is sent only when recompression is on, whereas toJson always writes it.
    if (_recompressTileCache) {
      params.put(RECOMPRESSION_QUALITY_FIELD, Integer.toString(_recompressionQuality));
    }

    //serialize area of interest to json
    Polygon areaOfInterest = null;

    //Envelopes need to be converted to a polygon first (also project in the process)
    if (_areaOfInterest instanceof Envelope) {
      Polygon env = new Polygon();

      // The ring runs upper left, upper right, lower right, lower left. closeAllPaths then joins
      // it back to the start.
      env.startPath(((Envelope) _areaOfInterest).getUpperLeft());
      env.lineTo(((Envelope) _areaOfInterest).getUpperRight());
      env.lineTo(((Envelope) _areaOfInterest).getLowerRight());
      env.lineTo(((Envelope) _areaOfInterest).getLowerLeft());

      env.closeAllPaths();

      // The area is projected from its own spatial reference to WGS 84 (4326) before it is sent.
      areaOfInterest = (Polygon)GeometryEngine.project(env, _areaOfInterestSR, SpatialReference.create(4326));

    } else if (_areaOfInterest instanceof Polygon) {
      areaOfInterest = (Polygon)GeometryEngine.project(_areaOfInterest, _areaOfInterestSR, SpatialReference.create(4326));
    }

    if (areaOfInterest != null) {

      // The area is sent as a feature set holding a single polygon graphic with no attributes.
      GPFeatureRecordSetLayer areaOfInterestFeatureSet = new GPFeatureRecordSetLayer();
      areaOfInterestFeatureSet.setGeometryType(Geometry.Type.POLYGON);
      Graphic g = new Graphic(areaOfInterest, null);
      areaOfInterestFeatureSet.addGraphic(g);
      params.put(AREA_OF_INTEREST_FIELD, areaOfInterestFeatureSet.generateValueParams());
    }

    return params;
  }

  @Override
  public boolean validate() {

    // Only area geometries pass, so points and lines are rejected.
    if (!Geometry.isArea(_areaOfInterest.getType().value()))
      return false;


    return true;
  }

  public static ExportTileCacheParameters fromJson(JsonParser jp) throws Exception {
    if (!JsonUtil.checkObjectStart(jp))
      return null;

    ExportTileCacheParameters result = new ExportTileCacheParameters();

    // getCurrentName reads the field name, then nextToken moves onto its value. Unknown fields
    // skip their whole value, including nested objects and arrays.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String currentName = jp.getCurrentName();
      jp.nextToken();

      if (currentName.equals(TILE_PACKAGE_FIELD)) {
        result._createAsTilePackage = jp.getBooleanValue();
      } else if (currentName.equals(LEVELS_FIELD)) {
        //this is actually parsed as a string and then split
        result.getLevelsFromJSON(jp.getText());
      } else if (currentName.equals(EXPORT_BY_FIELD)) {
        // An unrecognised exportBy value leaves _exportBy null here.
        result._exportBy = ExportBy.fromString(jp.getText());
      } else if (currentName.equals(AREA_OF_INTEREST_FIELD)) {
        // The area of interest is stored as a JSON string holding the geometry, not as a nested
        // object. It is parsed a second time to get the geometry and its spatial reference.
        JsonParser jsonObj = JsonUtil.createParser(jp.getText());
        MapGeometry mapGeom = GeometryEngine.jsonToGeometry(jsonObj);

        if (mapGeom != null) {
          result._areaOfInterest = mapGeom.getGeometry();
          result._areaOfInterestSR = mapGeom.getSpatialReference();
        }
      } else if (currentName.equals(RECOMPRESS_FIELD)) {
        result._recompressTileCache = jp.getBooleanValue();
      } else if (currentName.equals(RECOMPRESSION_QUALITY_FIELD)) {
        result._recompressionQuality = jp.getIntValue();
      } else {
        jp.skipChildren();
      }

    }
    return result;
  }

  public String toJson() throws IOException {

    StringWriter writer = new StringWriter();
    JsonGenerator jsonGen = JsonUtil.createGenerator(writer);

    jsonGen.writeStartObject();

    jsonGen.writeBooleanField(TILE_PACKAGE_FIELD, _createAsTilePackage);

    String levels = generateLevels();
    jsonGen.writeStringField(LEVELS_FIELD, levels);

    jsonGen.writeStringField(EXPORT_BY_FIELD, _exportBy.getValue());

    // The geometry is written as a string field so that fromJson can read it back with getText.
    jsonGen.writeStringField(AREA_OF_INTEREST_FIELD, GeometryEngine.geometryToJson(_areaOfInterestSR, _areaOfInterest));

    jsonGen.writeBooleanField(RECOMPRESS_FIELD, _recompressTileCache);

    // This is written even when recompression is off, so the value round-trips through fromJson.
    jsonGen.writeNumberField(RECOMPRESSION_QUALITY_FIELD, _recompressionQuality);

    jsonGen.writeEndObject();

    jsonGen.close();

    return writer.toString();
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Geometry and spatial reference are hashed by coordinates and ID, matching how equals
    // compares them.
    result = prime * result + ((_areaOfInterest == null) ? 0 : generateGeometryHashcode(_areaOfInterest));
    result = prime * result + ((_areaOfInterestSR == null) ? 0 : _areaOfInterestSR.getID());
    result = prime * result + (_createAsTilePackage ? 1231 : 1237);
    result = prime * result + ((_levels == null) ? 0 : Arrays.hashCode(_levels));
    result = prime * result + ((_exportBy != null) ? _exportBy.hashCode() : 0);
    result = prime * result + (_recompressTileCache ? 1231 : 1237);
    result = prime * result + _recompressionQuality;
    result = prime * result + Double.valueOf(_minRange).hashCode();
    result = prime * result + Double.valueOf(_maxRange).hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ExportTileCacheParameters other = (ExportTileCacheParameters)obj;
    if (_areaOfInterest == null) {
      if (other._areaOfInterest != null)
        return false;
    }
    else if (!GeometryEngine.equals(_areaOfInterest, other._areaOfInterest, _areaOfInterestSR)) {
        return false;
    }
    if (_areaOfInterestSR == null) {
      if (other._areaOfInterestSR != null)
        return false;
    }
    else if (other._areaOfInterestSR == null || _areaOfInterestSR.getID() != other._areaOfInterestSR.getID())
      return false;
    if (_createAsTilePackage != other._createAsTilePackage)
      return false;
    if (_levels == null) {
      if (other._levels != null)
        return false;
    }
    else if (!Arrays.equals(_levels, other._levels))
      return false;
    if (_exportBy == null) {
      if (other._exportBy != null)
        return false;
    }
    else if (!_exportBy.equals(other._exportBy))
      return false;
    if (_recompressTileCache != other._recompressTileCache)
      return false;
    if (_recompressionQuality != other._recompressionQuality) {
      return false;
    }
    if (Double.compare(_minRange, other._minRange) != 0) {
      return false;
    }
    if (Double.compare(_maxRange, other._maxRange) != 0) {
      return false;
    }
    return true;
  }

  /**
   * Builds the levels value shared by the request and toJson. In range mode, min 3 and max 7 give
   * "3-7". In list mode, {1, 2, 5} gives "1.0,2.0,5.0".
   */
  private String generateLevels() {
    String levels = null;
    if(_usingRange) {
      levels = String.format("%d-%d", (int)Math.ceil(_minRange), (int)Math.ceil(_maxRange));
    }
    else {
      StringBuilder sb = new StringBuilder();
      int i = 0;
      for (double level : _levels) {
        sb.append((i++ > 0) ? "," : "");
        sb.append(Double.valueOf(level).toString());
      }
      levels = sb.toString();
    }
    
    return levels;
  }

  private void  getLevelsFromJSON(String rawLevels) {
    // Any "-" means a range, and it must have exactly two parts, so "3-7" is accepted and "1-3-5"
    // throws. Otherwise the text is read as a comma-separated list of numbers.
    if(rawLevels.contains("-")){
      String[] levels = rawLevels.split("-");
      if(levels.length != 2) {
        throw new IllegalArgumentException("Currently only support a single range for tile cache levels");
      }
      
      _usingRange = true;
      // Double.valueOf throws NumberFormatException on a part that is not a number, for example an
      // empty part from "-3".
      _minRange = Double.valueOf(levels[0]);
      _maxRange = Double.valueOf(levels[1]);
    }
    else {
      String[] levels = rawLevels.split(",");
      _levels = new double[levels.length];
      for(int i=0; i<levels.length; i++) {
        _levels[i] = Double.valueOf(levels[i]);
      }
    }
  }
  /**
   * The hash is order-dependent over the points, so the same points in another order usually hash
   * differently. An Envelope is hashed by its four corners. Any type not listed is treated as a
   * Point.
   */
  private int generateGeometryHashcode(Geometry g) {
    int hashcode = 1;
    if (g != null) {
      if (g instanceof MultiPath) {
        MultiPath mp = (MultiPath) g;
        for (int i = 0; i < mp.getPointCount(); i++){
          hashcode = generatePointHashCode(31, hashcode, mp.getPoint(i));
        }
      } else if (g instanceof MultiPoint){
        MultiPoint mp = (MultiPoint) g;
        for (int i = 0; i < mp.getPointCount(); i++){
          hashcode = generatePointHashCode(31, hashcode, mp.getPoint(i));
        }
      } else if (g instanceof Envelope) {
        Envelope env = (Envelope) g;
        hashcode = generatePointHashCode(31, hashcode, env.getUpperLeft());
        hashcode = generatePointHashCode(31, hashcode, env.getUpperRight());
        hashcode = generatePointHashCode(31, hashcode, env.getLowerLeft());
        hashcode = generatePointHashCode(31, hashcode, env.getLowerRight());
      } else
        hashcode = generatePointHashCode(31, hashcode, (Point)g);
    }
    return hashcode;
  }

  private int generatePointHashCode(int prime, int retVal, Point curPoint) {
    // The x and y hashes are added, so swapping a point's x and y gives the same contribution.
    return (prime * retVal) + Double.valueOf(curPoint.getX()).hashCode() + Double.valueOf(curPoint.getY()).hashCode();
  }
}
