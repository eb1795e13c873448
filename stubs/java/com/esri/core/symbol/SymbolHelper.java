// Stand-in for the ArcGIS Runtime 10.x class SymbolHelper: the helper the map surface registers for drawing symbols; it holds nothing here.
package com.esri.core.symbol;

public class SymbolHelper {
}
