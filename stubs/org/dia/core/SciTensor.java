// Stand-in for the org.dia.core library, which no registry serves: only what tools.ClimaDate calls.
package org.dia.core;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import scala.Tuple2;
import scala.collection.JavaConverters;
import scala.collection.Seq;

import ucar.nc2.NetcdfFile;
import ucar.nc2.dataset.NetcdfDataset;

public class SciTensor implements Serializable {
  private final Map<String, String> metaData = new HashMap<>();
  private final Map<String, Variable> variables = new HashMap<>();

  // reads the named variables as doubles, with scale_factor and add_offset applied
  public SciTensor(String source, byte[] bytes, List<String> names) throws IOException {
    metaData.put("SOURCE", source);
    try (NetcdfDataset dataset = new NetcdfDataset(NetcdfFile.openInMemory(source, bytes))) {
      for (String name : names) {
        ucar.ma2.Array array = dataset.findVariable(name).read();
        variables.put(name, new Variable(array.getShape(), (double[]) array.get1DJavaArray(double.class)));
      }
    }
  }

  public Map<String, String> metaData() {
    return metaData;
  }

  public void insertDictionary(Seq<Tuple2<String, String>> pairs) {
    for (Tuple2<String, String> pair : JavaConverters.seqAsJavaList(pairs)) {
      metaData.put(pair._1(), pair._2());
    }
  }

  public Variable apply(String name) {
    return variables.get(name);
  }

  public static class Variable implements Serializable {
    private final int[] shape;
    private final double[] data;

    Variable(int[] shape, double[] data) {
      this.shape = shape;
      this.data = data;
    }

    public int[] shape() {
      return shape;
    }

    public double[] data() {
      return data;
    }

    public Variable apply() {
      return this;
    }

    // the value at a row-major index
    public double apply(Seq<Object> index) {
      int offset = 0;
      for (int k = 0; k < shape.length; k++) {
        offset = offset * shape[k] + ((Number) index.apply(k)).intValue();
      }
      return data[offset];
    }
  }
}
