/*
 * Keeps a stack of levels whose sizes shrink by a fixed scale factor, each holding a list of
 * entries. Index i in every level's list refers to the same frame, so the frame count is read from
 * level 0, and a name-to-index map shared by all levels lets frames be found by name. init sets up
 * the level shapes and must run before any other call; subclasses then add entries level by level.
 * The static helpers check or copy between two pyramids of the same shape.
 */
package unnamed;

import app.Assert;
import app.imaging.FloatGrids;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import java.util.ArrayList;
import java.util.HashMap;

/**
    The Pyramid class allows convenient access to a scaled
    pyramid of images or data arrays.
 */
public class Pyramid {
   String name;
   /**
    * Factor applied to both sides at each step down; init needs it to shrink every rounded side,
    * or its loop does not end.
    */
   double scale;
   int levelCount;
   PyramidLevel [] levels;
   /**
    * Maps frame names to Integer indices that are valid on every level.
    */
   HashMap cache;

   protected void init (String ns, int rows, int cols, double s) {
      name = ns;
      scale = s;
      // nj is the smaller side and sets when the level loop stops.
      int nj = (rows >= cols)? cols: rows;
      int minLevelSize = 8;
      ArrayList al = new ArrayList ();
      levelCount = 0;
      // Levels are added while the smaller side exceeds 8. For 100 x 60 at scale 0.5, this gives
      // 100x60, 50x30 and 25x15, then stops at 13x8, so there are 3 levels. With a smaller side of
      // 8 or less, no level is made and the level-0 accessors fail.
      while (nj > minLevelSize) {
         System.out.println ("" + rows + "" + cols);
         al.add (new PyramidLevel (rows, cols));
         // Sides are rounded up, so ceil(nj * scale) must be below nj on every pass; otherwise the
         // loop never ends.
         rows = (int) Math.ceil (rows*scale);
         cols = (int) Math.ceil (cols*scale);
         nj = (int) Math.ceil (nj*scale);
         levelCount++;
      }
      levels = new PyramidLevel[levelCount];
      al.toArray (levels);
      cache = new HashMap ();
   }

   protected int lookupIndex (String name) {
      Integer key = (Integer) cache.get (name);
      // Fails for a name that was never registered.
      Assert.checkWithMessage (key != null,  "");
      return key.intValue ();
   }

   /**
    * Binds a name to a frame index; registering the same name again with the same index is
    * allowed, but a different index prints both indices to standard error and fails the assertion.
    */
   protected void register (String name, int index) {
      System.out.println ("" + name + " " + index + "");
      Integer key = (Integer) cache.get (name);
      if (key != null) {
         int i = key.intValue ();
         if (i != index) {
            System.err.println ("" + name + "" + i + "" + index + "");
         }
         Assert.checkWithMessage (i == index,  "");
      } else {
         key = new Integer (index);
         cache.put (name, key);
      }
   }

   /**
    * Requires the same level count, the same width and height on every level, and the same number
    * of frames.
    */
   public void assertSameShape (Pyramid p1) {
      Assert.check (levelCount == p1.getLevelCountValue ());
      for (int i = 0; i < levelCount; i++) {
         Assert.check (levels [i].getWidth ()  == p1.levels [i].getWidth ());
         Assert.check (levels [i].getHeight () == p1.levels [i].getHeight ());
      }
      Assert.check (getFrameCount () == p1.getFrameCount ());
   }

   public static void requireCompatible (Pyramid p0, Pyramid p1) {
      p0.assertSameShape (p1);
   }

   final int getLevelCountValue () {
      return levelCount;
   }

   /**
    * Every level holds the same number of entries, so level 0 stands for all of them.
    */
   final int getFrameCount () {
      return levels [0].entries.size ();
   }

   // the following are globals, i.e., based on level 0:
   final int getWidth () {
      return levels [0].getWidth ();
   }

   final int getHeight () {
      return levels [0].getHeight ();
   }

   final int getCellWidth () {
      return levels [0].getWidth ();
   }

   final int getCellHeight () {
      return levels [0].getHeight ();
   }

   public double getScale () {
      return scale;
   }

   public PyramidLevel getLevel (int i) {
      return levels [i];
   }

   Object getEntry (int level, int index) {
      return levels [level].entries.get (index);
   }

   Object getNamedEntry (int level, String name) {
      int n = lookupIndex (name);
      return levels [level].entries.get (n);
   }

   /**
    * Copies every frame of one level from a into b. Both entries must be Grids or both float[][];
    * any other pairing, or an entry of another type, fails an assertion.
    */
   public static void compareLevel (Pyramid a, Pyramid b, int level) {
      System.out.println ("" + a + "" + b);
      int n = a.getFrameCount ();
      Assert.checkWithMessage (b.getFrameCount () == n,  "");
      for (int i = 0; i < n; i++) {
         Object o1 = a.getEntry (level, i);
         Object o2 = b.getEntry (level, i);
         if (o1 instanceof Grid) {
            Assert.checkWithMessage (o2 instanceof Grid,  "");
            Grid src = (Grid) o1, dest = (Grid) o2;
            ImageConverter.copyPlane (src, dest);
         } else {
            if (o1 instanceof float [] []) {
               Assert.checkWithMessage (o2 instanceof float [] [],  "");
               FloatGrids.copyInto ((float [] []) o1, (float [] []) o2) ;
            } else {
               Assert.checkWithMessage (false,  "");
            }
         }
      }
   }

   /**
    * Takes a mode and an image path: the mode "show" displays a pyramid at scale 0.7, and any
    * other mode is used as a prefix for saving the levels.
    */
   public static void main (String [] args) {
      if (args.length != 2) {
         System.out.println ("");
         System.out.println ("");
         System.exit (1);
      }
      try {
         Grid [] images = ImageConverter.readAuto (args [1]);
         ScaledPyramid p = new ScaledPyramid ("", images [0].getWidth (), images [0].getHeight (), 0.7);
         p.addImages (images);
         if (args [0].equals ("show")) {
            p.showPyramid ();
         } else {
            p.saveLevels ("" + args [0]);
         }
      } catch (Exception e) {
         Assert.fatal (e);
      }
   }


   protected Pyramid () {}

   public Pyramid (String ns, int rows, int cols, double s) {
      init (ns, rows, cols, s);
   }

   public Pyramid (String ns, Pyramid p0) {
      // Builds a new pyramid with p0's level-0 size and scale, then checks that level 0 matches
      // p0.
      init (ns, p0.getWidth (), p0.getHeight (), p0.getScale ());
      Assert.check (getWidth () == p0.getWidth ());
      Assert.check (getHeight () == p0.getHeight ());
   }
}
