/*
 * Reads NetCDF files from the directory in args[2] into Spark, and tags each tensor with a
 * six-character DATE taken from its file name. For each file it sums the "tp" values along the
 * first dimension at the grid cell matched to latitude args[0] and longitude args[1], then scales
 * the sum by 1000. Both maps are lazy and run only when collect gathers the per-file results. The
 * results are written as a JSON array and printed.
 */
package tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.stream.DoubleStream;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.rdd.RDD;
import org.dia.core.SciSparkContext;
import org.dia.core.SciTensor;

import scala.Tuple2;
import scala.collection.JavaConversions;
import scala.collection.Seq;
import scala.collection.immutable.$colon$colon;
import scala.collection.immutable.List;
import scala.collection.immutable.Nil$;

import ucar.ma2.InvalidRangeException;

public class ClimaDate {
  public static void main(String[] args) throws IOException, InvalidRangeException {
    SparkConf conf = new SparkConf().setAppName("SciSparkTest").setMaster("local[*]");
    SciSparkContext ssc = new SciSparkContext(conf);

    // create list of variables to read: the data variable and its coordinates
    List<String> varList = new $colon$colon<String>("tp",
        new $colon$colon<String>("latitude",
        new $colon$colon<String>("longitude", (List) Nil$.MODULE$)));

    // read in files as RDD
    RDD<SciTensor> srdd = ssc.netcdfDFSFiles(args[2], varList, 1);
    JavaRDD<SciTensor> javad = srdd.toJavaRDD();

    // map elemets of RDD and extract timestamp from filename
    JavaRDD<SciTensor> labeled = javad.map((Function<SciTensor,SciTensor> & Serializable) t -> {
      // The SOURCE metadata entry holds the file path; the segment after the last "/" is the file
      // name.
      String[] splitted = t.metaData().get("SOURCE").split("/");
      String last = splitted[splitted.length-1];
	// Takes the six characters that end four before the end of the name; names shorter than ten
	// characters throw here.
	String date = last.substring(last.length() - 10, last.length()-4);
      java.util.List metaData = new ArrayList<Tuple2<String, String>>();
      metaData.add(new Tuple2("DATE", date));
	Seq<Tuple2<String,String>> metaDataVar =
 	JavaConversions.asScalaBuffer(metaData).seq();
	// Adds DATE to the tensor's own metadata; the next map does not read it.
	t.insertDictionary(metaDataVar);
      System.out.println(date);
      return t;
    });

    // extract variable data at coordinates
    JavaRDD<Double> var = labeled.map((Function<SciTensor, Double> & Serializable) t -> {
      java.util.List<Double> dList = new ArrayList<Double>();
      // size of the first dimension of the data variable
      int leng = t.apply("tp").shape()[0];
      double sum = 0.000;
      // get grid coordinates
      double[] latArray = t.apply("latitude").data();
      double[] lonArray = t.apply("longitude").data();

      // args is captured by the closure, so each tensor parses the target coordinates again on the
      // executor.
      double lat = Double.parseDouble(args[0]);
      double lon = Double.parseDouble(args[1]);

      int indLat = findFor(latArray, lat);
      int indLon = findFor(lonArray, lon);

      // Each index is (i, latitude index, longitude index), so "tp" must be indexed in that
      // dimension order.
      for(int i = 0; i < leng; i++){
        java.util.List<Object> indices = new ArrayList<Object>();
        indices.add(i);
        indices.add(indLat);
        indices.add(indLon);

        Seq<Object> seq = JavaConversions.asScalaBuffer(indices).seq();
        dList.add(t.apply("tp").apply().apply(seq));
      }
      for(double l : dList){
        sum += l;
        }
      // For example, values 0.002 and 0.003 sum to 0.005, which is returned as 5.0.
      return sum*1000.000;
      });

    java.util.List<Double> listV = var.collect();

    try (Writer writer = new FileWriter("MonthlyPrp_lat:" + args[0] + "_lon:" + args[1] + ".json")) {
      Gson gson = new GsonBuilder().create();
      gson.toJson(listV, writer);
    }

    for (Double l : listV) {
      System.out.println(l);
    }
    System.out.println("\nSTOP");
  }

  // index of the grid value within 0.125 of coord, stepping coord up by 0.25 until one matches
  private static int findFor(double[] coordArray, double coord) {
    // The first index whose value lies within 0.125 of coord wins.
    if (DoubleStream.of(coordArray).anyMatch(x -> Math.abs(x - coord) <= 0.125)) {
      for (int i = 0; i < coordArray.length; i++) {
        if (Math.abs(coordArray[i] - coord) <= 0.125)
          return i;
        }
      } else if (coord > DoubleStream.of(coordArray).max().getAsDouble()) {
      throw new IllegalArgumentException(coord + " is above the grid");
      } else {
      // With grid values 10.0 and 10.25 and coord 9.5, this steps to 9.75 and then to 10.0, which
      // returns index 0.
      return findFor(coordArray, coord+0.25);
    }
    return 0;
    }
  }
