// Stand-in for the org.dia.core library, which no registry serves: only what tools.ClimaDate calls.
package org.dia.core;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.rdd.RDD;

import scala.collection.JavaConverters;
import scala.collection.immutable.List;

public class SciSparkContext {
  private final JavaSparkContext sc;

  public SciSparkContext(SparkConf conf) {
    sc = new JavaSparkContext(conf);
  }

  // one tensor per NetCDF file under path, in the order of their paths
  public RDD<SciTensor> netcdfDFSFiles(String path, List<String> variables, int partitions) {
    java.util.List<String> names = new java.util.ArrayList<>(JavaConverters.seqAsJavaList(variables));
    return sc.binaryFiles(path, partitions).sortByKey()
        .map(file -> new SciTensor(file._1(), file._2().toArray(), names)).rdd();
  }
}
