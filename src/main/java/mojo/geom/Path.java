/*
 * Stores closed polygon outlines as packed float blocks and tests them against rectangles,
 * segments and other paths. reserve clears the count and sizes the arrays. addPolygon then appends
 * each outline as one command word pointing at a block that holds its bounding box, then its
 * points, with the first point repeated at the end. Each query walks the commands and skips
 * outlines whose box misses. It then tests edges, and if no edge crosses it checks containment
 * with boxes and an even-odd point test. collectRectHits also records edge normals into a
 * PathData.
 */
package mojo.geom;

import mojo.Base;

public final class Path extends Base implements Shape {
   private static final FloatBox scratch = new FloatBox();
   /**
    * Number of valid entries in commands; the arrays may be longer.
    */
   public int count;
   // Each command: high byte is the point count, low 24 bits the offset of its bounding box in coords.
   public int[] commands;
   // Per command: minX, minY, maxX, maxY followed by the outline points.
   public float[] coords;

   /**
    * Records one type-3 entry with the unit direction from (x0,y0) to (x1,y1) as the normal and
    * the start point's projection onto it as the distance. A zero-length segment falls back to
    * (1,0). For (0,0) to (3,4) the entry is (0.6, 0.8, 0).
    */
   private static void emitSegment(PathData out, float x0, float y0, float x1, float y1, int arg) {
      float dx = x1 - x0;
      float dy = y1 - y0;
      float lenSq = dx * dx + dy * dy;
      float nx;
      float ny;
      if(lenSq > 0.0F) {
         float len = (float)Math.sqrt((double)lenSq);
         nx = dx / len;
         ny = dy / len;
      } else {
         nx = 1.0F;
         ny = 0.0F;
      }

      float d = x0 * nx + y0 * ny;
      out.addPoint(nx, ny, d);
      out.addCommand(3, arg, 0);
   }

   /**
    * Inclusive: boxes that share only an edge still overlap.
    */
   private static boolean boundsOverlap(float ax0, float ay0, float ax1, float ay1, float bx0, float by0, float bx1, float by1) {
      return !(bx1 < ax0 | bx0 > ax1 | by0 > ay1 | by1 < ay0);
   }

   // True when the first box lies inside the second.
   private static boolean isRectInsideRect(float ax0, float ay0, float ax1, float ay1, float bx0, float by0, float bx1, float by1) {
      return ax0 >= bx0 & ax1 <= bx1 & ay0 >= by0 & ay1 <= by1;
   }

   /**
    * The two corner points act as the ends of a segment. Each outline's box is checked against
    * that segment, then each edge, and finally (rx0,ry0) is tested for lying inside the outline.
    * Returns true for the first outline that matches.
    */
   public static boolean intersectsRect(Path path, float rx0, float ry0, float rx1, float ry1) {
      int cmdCount = path.count;
      if(cmdCount == 0) {
         return false;
      } else {
         int[] commands = path.commands;
         float[] coords = path.coords;

         for(int c = 0; c < cmdCount; ++c) {
            int cmd = commands[c];
            // The high byte counts stored points, including the closing one; the low 24 bits
            // locate the box, and the points start four floats later.
            int pointCount = cmd >> 24 & 255;
            int offset = cmd & 16777215;
            int p = offset + 1;
            float bx0 = coords[offset];
            float by0 = coords[p++];
            float bx1 = coords[p++];
            float by1 = coords[p++];
            if(segmentIntersects(bx0, by0, bx1, by1, rx0, ry0, rx1, ry1)) {
               float prevX = coords[p++];
               float prevY = coords[p++];
               boolean found = false;

               for(int ix = 1; ix < pointCount; ++ix) {
                  float cx = coords[p++];
                  float cy = coords[p++];
                  if(segmentsIntersect(prevX, prevY, cx, cy, rx0, ry0, rx1, ry1)) {
                     found = true;
                     break;
                  }

                  prevX = cx;
                  prevY = cy;
               }

               if(!found) {
                  // Reached only after the loop ran to the end, so p sits just past the last
                  // point, and stepping back 2*pointCount floats lands on the first point.
                  found = pointInPolygon(coords, p - 2 * pointCount, pointCount, rx0, ry0);
               }

               if(found) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Resets out, then records every edge that crosses the rectangle as a type-1 entry, for the
    * first overlapping outline that yields anything, and returns true; later outlines are not
    * examined. With no commands it returns false without resetting out.
    */
   public static boolean collectRectHits(Path path, float rx0, float ry0, float rx1, float ry1, PathData out) {
      int cmdCount = path.count;
      if(cmdCount == 0) {
         return false;
      } else {
         out.flags = 0;
         out.commandCount = 0;
         int[] commands = path.commands;
         float[] coords = path.coords;

         for(int c = 0; c < cmdCount; ++c) {
            int cmd = commands[c];
            int offset = cmd & 16777215;
            int p = offset + 1;
            float bx0 = coords[offset];
            float by0 = coords[p++];
            float bx1 = coords[p++];
            float by1 = coords[p++];
            int pointCount = cmd >> 24 & 255;
            boolean edited = false;
            if(boundsOverlap(bx0, by0, bx1, by1, rx0, ry0, rx1, ry1)) {
               int pos = p;
               float prevX = coords[p++];
               float prevY = coords[p++];
               boolean any = false;

               for(int ix = 1; ix < pointCount; ++ix) {
                  float cx = coords[p++];
                  float cy = coords[p++];
                  if(segmentIntersects(rx0, ry0, rx1, ry1, prevX, prevY, cx, cy)) {
                     float ax = coords[pos + (ix - 1) * 2];
                     float ay = coords[pos + (ix - 1) * 2 + 1];
                     float bx = coords[pos + (ix - 1) * 2 + 2];
                     float by = coords[pos + (ix - 1) * 2 + 3];
                     float dx = bx - ax;
                     float dy = by - ay;
                     float len = (float)Math.sqrt((double)(dx * dx + dy * dy));
                     // Left-hand unit normal of edge a to b, with d its signed distance from the
                     // origin; edge (0,0)-(0,2) gives normal (-1,0) and d 0.
                     float nx = -dy / len;
                     float ny = dx / len;
                     float d = ax * nx + ay * ny;
                     out.addPoint(nx, ny, d);
                     out.addCommand(1, c, ix - 1);
                     any = true;
                  }

                  prevX = cx;
                  prevY = cy;
               }

               edited = any;
               if(!any) {
                  // Parsed as A || (B && C): an outline box inside the rectangle counts at once,
                  // while a rectangle inside the box also needs its (rx0,ry0) corner to lie within
                  // the polygon.
                  if(isRectInsideRect(bx0, by0, bx1, by1, rx0, ry0, rx1, ry1) || isRectInsideRect(rx0, ry0, rx1, ry1, bx0, by0, bx1, by1) && pointInPolygon(coords, pos, pointCount, rx0, ry0)) {
                     // With no crossing edge to use, the entry comes from the segment joining the
                     // box centre to the rectangle centre.
                     emitSegment(out, (bx0 + bx1) / 2.0F, (by0 + by1) / 2.0F, (rx0 + rx1) / 2.0F, (ry0 + ry1) / 2.0F, c);
                     edited = true;
                  }
               } else {
                  edited = true;
               }
            }

            // Stops at the first outline that produced an entry, so out holds hits from one
            // outline only.
            if(edited) {
               return true;
            }
         }

         return false;
      }
   }

   public static boolean intersects(Path a, Path b) {
      return intersectsPath(a, b);
   }

   /**
    * Tests every pair of outlines, one from each path. For a pair with overlapping boxes, only
    * edges of a that cross b's box are compared with all of b's edges. Without a crossing, it
    * checks whether one outline lies inside the other using box containment and a point test.
    * Either path being empty gives false.
    */
   public static boolean intersectsPath(Path a, Path b) {
      int aCount = a.count;
      int bCount = b.count;
      if(aCount == 0 | bCount == 0) {
         return false;
      } else {
         int[] commandsA = a.commands;
         int[] commandsB = b.commands;
         float[] coordsA = a.coords;
         float[] coordsB = b.coords;

         for(int ca = 0; ca < aCount; ++ca) {
            for(int cb = 0; cb < bCount; ++cb) {
               int aCmd = commandsA[ca];
               int bCmd = commandsB[cb];
               int aPoints = aCmd >> 24 & 255;
               int aOffset = aCmd & 16777215;
               int bPoints = bCmd >> 24 & 255;
               int bOffset = bCmd & 16777215;
               int ia = aOffset + 1;
               float ax0 = coordsA[aOffset];
               float ay0 = coordsA[ia++];
               float ax1 = coordsA[ia++];
               float ay1 = coordsA[ia++];
               int ib = bOffset + 1;
               float bx0 = coordsB[bOffset];
               float by0 = coordsB[ib++];
               float bx1 = coordsB[ib++];
               float by1 = coordsB[ib++];
               boolean hit = false;
               if(boundsOverlap(ax0, ay0, ax1, ay1, bx0, by0, bx1, by1)) {
                  int aStart = ia;
                  float px = coordsA[ia++];
                  float py = coordsA[ia++];
                  boolean found = false;

                  edges:
                  for(int ix = 1; ix < aPoints; ++ix) {
                     float cx = coordsA[ia++];
                     float cy = coordsA[ia++];
                     if(segmentIntersects(bx0, by0, bx1, by1, px, py, cx, cy)) {
                        // The edge touches the other bounds: test it against every edge of the other outline.
                        int jb = ib;
                        float qx = coordsB[jb++];
                        float qy = coordsB[jb++];

                        for(int jx = 1; jx < bPoints; ++jx) {
                           float nextQx = coordsB[jb++];
                           float nextQy = coordsB[jb++];
                           if(segmentsIntersect(px, py, cx, cy, qx, qy, nextQx, nextQy)) {
                              found = true;
                              break edges;
                           }

                           qx = nextQx;
                           qy = nextQy;
                        }
                     }

                     px = cx;
                     py = cy;
                  }

                  hit = found;
                  if(!found) {
                     if(isRectInsideRect(ax0, ay0, ax1, ay1, bx0, by0, bx1, by1)) {
                        // After the loop, px and py hold a's last stored point, which equals its
                        // first because outlines are closed.
                        hit = pointInPolygon(coordsB, ib, bPoints, px, py);
                     } else if(isRectInsideRect(bx0, by0, bx1, by1, ax0, ay0, ax1, ay1)) {
                        hit = pointInPolygon(coordsA, aStart, aPoints, coordsB[ib + 0], coordsB[ib + 1]);
                     }
                  }
               }

               if(hit) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Even-odd ray cast towards +x. Each edge whose y-span straddles py, tested half-open so a
    * vertex on the ray counts once, toggles inside when its crossing lies right of px. For the
    * square (0,0),(2,0),(2,2),(0,2),(0,0) and point (1,1), only the edges at x=2 and x=0 straddle
    * y=1, and only x=2 lies right of 1, so the point is inside.
    */
   private static boolean pointInPolygon(float[] coords, int offset, int pointCount, float px, float py) {
      if(pointCount <= 2) {
         return false;
      } else {
         int p = offset + 1;
         float prevX = coords[offset];
         float prevY = coords[p++];
         boolean inside = false;

         for(int i = 1; i < pointCount; ++i) {
            float cx = coords[p++];
            float cy = coords[p++];
            boolean cross = prevY <= py & cy > py | prevY > py & cy <= py;
            if(cross) {
               float t = (py - prevY) / (cy - prevY);
               float ix = prevX + t * (cx - prevX);
               if(px < ix) {
                  inside = !inside;
               }
            }

            prevX = cx;
            prevY = cy;
         }

         return inside;
      }
   }

   /**
    * Same test as Intersect.segmentCrossesRect. It first rejects a segment whose endpoints both
    * lie beyond one side, then needs the line equation at the four corners to take both signs,
    * with zero counting as non-negative.
    */
   private static boolean segmentIntersects(float rx0, float ry0, float rx1, float ry1, float ax, float ay, float bx, float by) {
      if((ax > rx1 & bx > rx1) | (ax < rx0 & bx < rx0) | (ay > ry1 & by > ry1) | (ay < ry0 & by < ry0)) {
         return false;
      } else {
         float ey = by - ay;
         float ex = ax - bx;
         float e = bx * ay - ax * by;
         float q = ey * rx0 + ex * ry0 + e;
         float r = ey * rx1 + ex * ry0 + e;
         float s = ey * rx1 + ex * ry1 + e;
         float t = ey * rx0 + ex * ry1 + e;
         return !(q >= 0.0F & r >= 0.0F & s >= 0.0F & t >= 0.0F | q < 0.0F & r < 0.0F & s < 0.0F & t < 0.0F);
      }
   }

   /**
    * Takes the four floats as a real rectangle. An outline touches it when an edge crosses it,
    * when its box lies inside the rectangle, or when the rectangle lies inside its box and
    * (rx0,ry0) is inside the polygon.
    */
   public static boolean touchesRect(Path path, float rx0, float ry0, float rx1, float ry1) {
      int cmdCount = path.count;
      if(cmdCount == 0) {
         return false;
      } else {
         int[] commands = path.commands;
         float[] coords = path.coords;

         for(int c = 0; c < cmdCount; ++c) {
            int cmd = commands[c];
            int pointCount = cmd >> 24 & 255;
            int offset = cmd & 16777215;
            int p = offset + 1;
            float bx0 = coords[offset];
            float by0 = coords[p++];
            float bx1 = coords[p++];
            float by1 = coords[p++];
            if(boundsOverlap(bx0, by0, bx1, by1, rx0, ry0, rx1, ry1)) {
               float prevX = coords[p++];
               float prevY = coords[p++];
               boolean found = false;

               for(int ix = 1; ix < pointCount; ++ix) {
                  float cx = coords[p++];
                  float cy = coords[p++];
                  if(segmentIntersects(rx0, ry0, rx1, ry1, prevX, prevY, cx, cy)) {
                     found = true;
                     break;
                  }

                  prevX = cx;
                  prevY = cy;
               }

               if(!found) {
                  found = isRectInsideRect(bx0, by0, bx1, by1, rx0, ry0, rx1, ry1);
                  if(!found) {
                     found = isRectInsideRect(rx0, ry0, rx1, ry1, bx0, by0, bx1, by1);
                     if(found) {
                        found = pointInPolygon(coords, p - 2 * pointCount, pointCount, rx0, ry0);
                     }
                  }
               }

               if(found) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Finds the parameters along both segments by Cramer's rule. Both must lie in [0,1], which is
    * checked without dividing: each numerator must share the denominator's sign and not exceed it
    * in size. Near-parallel pairs (|denom| below 0.001) report no intersection, even when they
    * overlap on one line.
    */
   private static boolean segmentsIntersect(float ax0, float ay0, float ax1, float ay1, float bx0, float by0, float bx1, float by1) {
      float dxA = ax1 - ax0;
      float dyA = ay1 - ay0;
      float dxB = bx0 - bx1;
      float dyB = by0 - by1;
      float dxO = ax0 - bx0;
      float dyO = ay0 - by0;
      float denom = dyA * dxB - dxA * dyB;
      float absDenom = Math.abs(denom);
      if(absDenom < 0.001F) {
         return false;
      } else {
         float numT = dyB * dxO - dxB * dyO;
         float numU = dxA * dyO - dyA * dxO;
         return !(Math.abs(numT) > absDenom | numT * denom < 0.0F | numU * denom < 0.0F | Math.abs(numU) > absDenom);
      }
   }

   /**
    * Sizes the arrays for commandCount outlines holding pointCount points in total: four box
    * floats each, two per point and two per closing point. For example, 2 outlines with 7 points
    * need 8+14+4=26 floats.
    */
   public final void reserve(int commandCount, int pointCount) {
      this.count = 0;
      this.ensureCommands(commandCount);
      this.ensureCoords(4 * commandCount + 2 * pointCount + 2 * commandCount);
   }

   /**
    * Appends n x,y shorts as one outline, right after the previous command's block. An outline
    * with zero width or zero height adds no command, so the next call reuses the same coords. Room
    * must already be reserved, and n+1 must fit in 8 bits.
    */
   public final void addPolygon(short[] xys, int xysOff, int n) {
      float[] pts = this.coords;
      int nextCmd = this.count;
      int boxOff = 0;
      if(nextCmd > 0) {
         int prevCmd = this.commands[nextCmd - 1];
         int prevN = prevCmd >> 24 & 255;
         int prevOff = prevCmd & 16777215;
         // Previous block size is 4 box floats plus 2 per stored point; offset 0 with 5 stored
         // points puts the next box at 14.
         boxOff = prevN * 2 + (prevOff + 4);
      }

      float p_x0 = Float.MAX_VALUE;
      // This is -Float.MAX_VALUE, so the first point sets both extremes.
      float p_x1 = -3.4028235E38F;
      float p_y0 = Float.MAX_VALUE;
      float p_y1 = -3.4028235E38F;
      int sOff = boxOff + 4;

      for(int i = 0; i < n; ++i) {
         float x = (float)xys[xysOff];
         float y = (float)xys[xysOff + 1];
         xysOff += 2;
         pts[sOff] = x;
         pts[sOff + 1] = y;
         sOff += 2;
         p_x0 = Math.min(p_x0, x);
         p_y0 = Math.min(p_y0, y);
         p_x1 = Math.max(p_x1, x);
         p_y1 = Math.max(p_y1, y);
      }

      if(!(p_y0 == p_y1 | p_x0 == p_x1)) {
         int command = n + 1 << 24 | boxOff;
         this.commands[this.count++] = command;
         pts[boxOff] = p_x0;
         pts[boxOff + 1] = p_y0;
         pts[boxOff + 2] = p_x1;
         pts[boxOff + 3] = p_y1;
         // Close the outline by repeating its first point.
         pts[sOff] = pts[boxOff + 4];
         pts[sOff + 1] = pts[boxOff + 5];
      }
   }

   /**
    * Replaces the array with one of exactly n entries when it is too small; the old contents are
    * not copied.
    */
   public final int[] ensureCommands(int n) {
      int[] commands = this.commands;
      if(commands == null || commands.length < n) {
         this.commands = new int[n];
      }

      return this.commands;
   }

   public final float[] ensureCoords(int numCoords) {
      float[] coords = this.coords;
      if(coords == null || coords.length < numCoords) {
         this.coords = new float[numCoords];
      }

      return this.coords;
   }
}
