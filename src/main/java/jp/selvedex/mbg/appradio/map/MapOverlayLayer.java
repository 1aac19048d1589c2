package jp.selvedex.mbg.appradio.map;

/**
 * The map's overlay layers, one per type: 0 touch, 1 drop pin, 2 search pins, 3 guide marker,
 * 4 start pin, 5 goal pin, 6 my location, 7 route. Layer i holds type i; the map draws the
 * highest index first, so the route lies at the bottom and the touch layer on top.
 */
public class MapOverlayLayer {
	static final int mlayerNum = 8;

	static int getLayerNum() {
		return mlayerNum;
	}

	static int getIndexType(int layerIndex) {
		return layerIndex;
	}

	static int getTypeIndex(int type) {
		return type;
	}
}
