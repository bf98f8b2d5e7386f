// Stand-in for the dataflow server's stage API.
package com.g1.dcg.stage;

import java.util.HashMap;

public class DataMap extends HashMap<String, Object> {
}
