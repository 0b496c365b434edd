/*
 * Builds three monthly NetCDF precipitation files on a 2×3×3 grid, runs ClimaDate.main on them
 * with stdout captured, checks the per-month sums it writes as JSON, then expects a latitude above
 * the grid to throw.
 */
package tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.spark.SparkContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.NetcdfFileWriter;

public class ClimaDateTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void sumsEachMonthAtTheGridPoint() throws Exception {
    for (int month = 1; month <= 3; month++) {
      // Names end in 201501 to 201503, which the printed output is checked for below.
      String file = folder.getRoot() + "/era5_tp_20150" + month + ".nc4";
      NetcdfFileWriter writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file);
      writer.addDimension(null, "time", 2);
      writer.addDimension(null, "latitude", 3);
      writer.addDimension(null, "longitude", 3);
      writer.addVariable(null, "latitude", DataType.DOUBLE, "latitude");
      writer.addVariable(null, "longitude", DataType.DOUBLE, "longitude");
      writer.addVariable(null, "tp", DataType.DOUBLE, "time latitude longitude");
      writer.create();
      writer.write(writer.findVariable("latitude"), Array.factory(new double[] {10.0, 9.75, 9.5}));
      writer.write(writer.findVariable("longitude"), Array.factory(new double[] {0.5, 0.25, 0.0}));
      // tp at (time, latitude, longitude) is (100 * month + 10 * time + 3 * latitude + longitude) / 1024
      double[] tp = new double[18];
      for (int i = 0; i < tp.length; i++) {
        // Here i / 9 is the time index and i % 9 is 3 * latitude index + longitude index in
        // row-major order; dividing by 1024 keeps every value exact in binary.
        tp[i] = (100 * month + 10 * (i / 9) + i % 9) / 1024.0;
      }
      writer.write(writer.findVariable("tp"), Array.factory(DataType.DOUBLE, new int[] {2, 3, 3}, tp));
      writer.close();
    }
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      // latitude 9.75 is on the grid; longitude -0.3 steps up to 0.0, the third grid value
      ClimaDate.main(new String[] {"9.75", "-0.3", folder.getRoot().getPath()});
    } finally {
      System.setOut(out);
    }
    Path json = Path.of("MonthlyPrp_lat:9.75_lon:-0.3.json");
    double[] values = new Gson().fromJson(Files.readString(json), double[].class);
    Files.delete(json);
    // The point is latitude index 1 and longitude index 2, so i % 9 = 5; month 1 sums (105 + 115)
    // / 1024 = 0.21484375 over both times, and the expected value is that sum times 1000.
    assertArrayEquals(new double[] {214.84375, 410.15625, 605.46875}, values, 1e-9);
    assertTrue(printed.toString().contains("201501") && printed.toString().contains("201503"));
    // Spark allows one active context per JVM, so any active one is stopped before the second run.
    SparkContext.getOrCreate().stop();
    try {
      ClimaDate.main(new String[] {"10.25", "0", folder.getRoot().getPath()});
      // fail() throws AssertionError, which catch (Exception) does not catch, so a normal return
      // fails the test.
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage().contains("10.25 is above the grid"));
    }
  }
}
