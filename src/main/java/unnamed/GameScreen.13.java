package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Game canvas. loadSplines fills the parallel mesh arrays from the level data stream.
 */
public final class GameScreen extends BaseCanvas implements Runnable {

   public int[] shipTextureIds;
   public long startTime;
   public boolean paused;
   public boolean ready;
   public boolean clearGameStats;
   public int level2;
   public boolean boosting;
   public Mesh[] allMeshes;
   public Appearance[] allAppearances;
   public VertexBuffer[] allVertexBuffer;
   public TriangleStripArray[] allTSA;
   public PolygonMode commonPm;
   public CompositingMode commonCm;
   public int[] arrayStat;
   public MeshSink meshSink;
   public int stage;
   public LevelData config;
   public byte flags;
   public final int[] intData;
   private boolean failed;
   public static boolean dialogShown = false;

   private boolean loadSplines() {
      try {
         System.gc();

         // Level-select the spline stream offset
         int streamOffset = 0;
         switch (config.level) {
            // An unlisted level reports through assertFailed and, if that returns, reads from
            // offset 0.
            case 465: streamOffset = 449; break;
            case 467: streamOffset = 451; break;
            case 469: streamOffset = 453; break;
            case 471: streamOffset = 463; break;
            case 490: streamOffset = 474; break;
            case 492: streamOffset = 476; break;
            case 494: streamOffset = 478; break;
            case 496: streamOffset = 488; break;
            case 515: streamOffset = 499; break;
            case 517: streamOffset = 501; break;
            case 519: streamOffset = 503; break;
            case 521: streamOffset = 513; break;
            case 540: streamOffset = 524; break;
            case 542: streamOffset = 526; break;
            case 544: streamOffset = 528; break;
            case 546: streamOffset = 538; break;
            default:
               assertFailed(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 335);
               break;
         }

         // Parse texture list
         int currentByte = readShortAt(streamOffset);
         int textureCount;
         // The same currentByte is passed to every read, so the order of calls alone decides which
         // field each returns. The sequence below must match the stream layout exactly.
         int[] textureParams = new int[(textureCount = readShort(currentByte)) * 4];
         Texture2D[] textures = loadTextures(currentByte, textureCount, textureParams);

         // One appearance per texture, sharing the common polygon and compositing modes
         Appearance[] appearances = new Appearance[textures.length];
         // Every appearance holds the same commonPm and commonCm objects, so changing either later
         // affects all of them. Appearance i uses texture i.
         for (int i = 0; i < appearances.length; i++) {
            appearances[i] = new Appearance();
            appearances[i].setTexture(0, textures[i]);
            appearances[i].setPolygonMode(commonPm);
            appearances[i].setCompositingMode(commonCm);
         }

         int polyCount = readShort(currentByte);
         int totalAllSeg = readShort(currentByte);
         int totalDiffSeg = readShort(currentByte);
         // Arrays are sized from the totals just read. The per-poly counts that follow must sum to
         // no more than totalAllSeg and totalDiffSeg, or filling throws and the load ends with
         // failed set.
         int[] topProfile = new int[totalAllSeg * 2];
         int[] bottomProfile = new int[totalDiffSeg * 2];
         int[] polyIndices = new int[polyCount * 3];
         int[] topSegmentTex = new int[totalAllSeg * 3];
         int[] bottomSegmentTex = new int[totalDiffSeg * 3];
         int[] topSegmentCount = new int[polyCount];
         int[] bottomSegmentCount = new int[polyCount];

         int topIdx = 0;
         int bottomIdx = 0;
         for (int polys = 0; polys < polyCount; ++polys) {
            polyIndices[polys * 3] = readShort(currentByte);
            polyIndices[1 + polys * 3] = readShort(currentByte);
            polyIndices[polys * 3 + 2] = readShort(currentByte);
            topSegmentCount[polys] = readShort(currentByte);
            bottomSegmentCount[polys] = readShort(currentByte);
            // topIdx runs across all polys, so poly k's entries follow those of polys 0..k-1.
            for (int l = 0; l < topSegmentCount[polys]; l++) {
               topProfile[topIdx * 2] = readShort(currentByte);
               topProfile[1 + topIdx * 2] = readShort(currentByte);
               topSegmentTex[topIdx * 3] = readShort(currentByte);
               topSegmentTex[1 + topIdx * 3] = readShort(currentByte);
               topSegmentTex[2 + topIdx * 3] = readShort(currentByte);
               ++topIdx;
            }
            for (int qq = 0; qq < bottomSegmentCount[polys]; qq++) {
               bottomProfile[bottomIdx * 2] = readShort(currentByte);
               bottomProfile[1 + bottomIdx * 2] = readShort(currentByte);
               bottomSegmentTex[bottomIdx * 3] = readShort(currentByte);
               bottomSegmentTex[1 + bottomIdx * 3] = readShort(currentByte);
               bottomSegmentTex[2 + bottomIdx * 3] = readShort(currentByte);
               ++bottomIdx;
            }
         }
         int objectCount = readShort(currentByte);
         int sectionCount = readShort(currentByte);

         System.out.println("******************* Total objects: " + objectCount);

         // Each drawn strip uses 1 + top count + bottom count slots (centre, top segments, bottom
         // segments). objectCount must cover every strip of every section.
         int currentMesh = 0;
         // allMeshes is only allocated here; the loop fills allAppearances, allVertexBuffer and
         // allTSA at the same index.
         allMeshes = new Mesh[objectCount];
         allAppearances = new Appearance[objectCount];
         allVertexBuffer = new VertexBuffer[objectCount];
         allTSA = new TriangleStripArray[objectCount];
         int topOffset = 0;
         int bottomOffset = 0;

         for (int section = 0; section < sectionCount; section++) {

            int firstPoly = readShort(currentByte);
            int variantCount = readShort(currentByte);
            int splineCount = readShort(currentByte);
            int[] segmentStart = new int[splineCount];
            int[] segmentVariant = new int[splineCount];
            for (int spl = 0; spl < splineCount; spl++) {
               segmentStart[spl] = readShort(currentByte);
               segmentVariant[spl] = readShort(currentByte);
            }
            int numOfSamples = readShort(currentByte);
            int[] sampleData = new int[numOfSamples * 5];
            int samplesPerStrip = readShort(currentByte);
            // Only 5 samples per strip is accepted. Any other value returns false before this
            // section builds anything, while meshes from earlier sections stay in place.
            if (samplesPerStrip != 5) {
               assertFailed(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 475);
               return false;
            }

            int[] meshSequence = new int[sectionCount * numOfSamples];
            for (int sample = 0; sample < numOfSamples; sample++) {
               int x = readInt2(currentByte);
               int y = readInt2(currentByte);
               int z = readInt2(currentByte);
               short width = readShort(currentByte);
               short bank = readShort(currentByte);
               sampleData[sample * 5] = x;
               sampleData[1 + sample * 5] = y;
               sampleData[2 + sample * 5] = z;
               sampleData[3 + sample * 5] = width;
               sampleData[4 + sample * 5] = bank;
            }

            // Computing smooth vertex positions offsets
            short[] posOffset = computeStripOffsets(sampleData, numOfSamples);

            System.gc();
            // Computing section vertices, top part
            short[] secArray = new short[numOfSamples * topSegmentCount[firstPoly] * 3];

            this.buildSegments(sampleData, numOfSamples, posOffset, topProfile, topOffset, topSegmentCount[firstPoly], true, secArray, splineCount, segmentStart, segmentVariant);
            System.gc();
            // Computing section vertices, bottom part
            short[] secArray2 = new short[numOfSamples * bottomSegmentCount[firstPoly] * 3];

            this.buildSegments(sampleData, numOfSamples, posOffset, bottomProfile, bottomOffset, bottomSegmentCount[firstPoly], false, secArray2, splineCount, segmentStart, segmentVariant);
            System.gc();

            int stripVertexCount = samplesPerStrip * 2;
            new VertexArray(stripVertexCount, 3, 2);
            new VertexArray(stripVertexCount, 2, 2);

            int[] collStrip = new int[stripVertexCount];
            for (int i = 0; i < stripVertexCount; i++) {
               collStrip[i] = i;
            }
            int[] stripLen = new int[1];
            stripLen[0] = stripVertexCount;
            // A single strip indexing vertices 0..n-1. Every mesh of a strip shares it, which
            // works only because all of them have stripVertexCount vertices.
            TriangleStripArray collTSATmp = new TriangleStripArray(collStrip, stripLen);
            short[] tmpTexCoords = new short[2];
            short[] secArray4 = new short[topSegmentCount[firstPoly] * 2];
            short[] secArray5 = new short[bottomSegmentCount[firstPoly] * 2];
            int currentSubSample = -1;

            // Consecutive strips share their boundary sample
            int sampleIndex = 0;
            // Strips start every samplesPerStrip - 1 = 4 samples, so neighbouring strips share
            // their boundary sample. With 10 samples, strips start at 0, 4 and 8, and the one at 8
            // holds only samples 8-9.
            while (sampleIndex < numOfSamples - 1) {
               // currentSubSample starts at -1 and advances at most once per strip, when
               // sampleIndex reaches the next segmentStart. segmentStart[0] must not exceed the
               // first drawn strip's start, or segmentVariant is read at -1. Two starts inside one
               // 4-sample step advance it only once.
               if (currentSubSample + 1 < segmentStart.length && sampleIndex >= segmentStart[currentSubSample + 1]) {
                  currentSubSample++;
               }

               // If a sample has the same x, y, z as the next one, the whole strip starting there
               // is skipped. No meshes are made, and its meshSequence entries keep their initial
               // 0.
               if (sampleData[sampleIndex * 5] == sampleData[(sampleIndex + 1) * 5]
                     && sampleData[sampleIndex * 5 + 1] == sampleData[(sampleIndex + 1) * 5 + 1]
                     && sampleData[sampleIndex * 5 + 2] == sampleData[(sampleIndex + 1) * 5 + 2]) {
                  sampleIndex += (samplesPerStrip - 1);
                  continue;
               }

               // The last strip may hold fewer samples
               if (sampleIndex + samplesPerStrip > numOfSamples) {
                  // In that example stripVertexCount becomes (10 - 8) * 2 = 4. The shortened strip
                  // is always the last one, because the next start is past numOfSamples - 1.
                  stripVertexCount = (numOfSamples - sampleIndex) * 2;
                  new VertexArray(stripVertexCount, 3, 2);
                  new VertexArray(stripVertexCount, 2, 2);
                  collStrip = new int[stripVertexCount];
                  for (int s = 0; s < stripVertexCount; s++) {
                     collStrip[s] = s;
                  }
                  stripLen = new int[1];
                  stripLen[0] = stripVertexCount;
                  collTSATmp = new TriangleStripArray(collStrip, stripLen);
               }

               short[] tmpArrayC = new short[stripVertexCount * 3];
               // Centre strip between both edges of the road
               int l = -1;
               for (int m = sampleIndex; m < sampleIndex + samplesPerStrip && m < numOfSamples; m++) {
                  // Two vertices per sample, each stored as (x, third, negated second) of the
                  // source point. The centre strip runs from the second edge point to the first.
                  int f = (m * 2 + 1) * 3;
                  int j = (m * 2) * 3;

                  tmpArrayC[++l] = posOffset[f];
                  tmpArrayC[++l] = posOffset[f + 2];
                  tmpArrayC[++l] = (short) -posOffset[f + 1];
                  tmpArrayC[++l] = posOffset[j];
                  tmpArrayC[++l] = posOffset[j + 2];
                  tmpArrayC[++l] = (short) -posOffset[j + 1];
               }

               VertexArray vaC = new VertexArray(stripVertexCount, 3, 2);

               vaC.set(0, stripVertexCount, tmpArrayC);

               VertexBuffer collVB = new VertexBuffer();
               collVB.setPositions(vaC, 1 / 32f, null);

               // A section's variants use consecutive poly records from firstPoly, but segment
               // counts come only from firstPoly; the other variants' counts are not used here.
               int polyIdx = firstPoly + segmentVariant[currentSubSample];
               int polyTexture = polyIndices[polyIdx * 3];
               addQuad(false, stripVertexCount, tmpArrayC, collVB, textureParams, polyTexture,
                     polyIndices[polyIdx * 3 + 1], polyIndices[polyIdx * 3 + 2],
                     new VertexArray(stripVertexCount, 2, 2), tmpTexCoords, 0, true);

               allAppearances[currentMesh] = appearances[polyTexture];
               allVertexBuffer[currentMesh] = collVB;
               allTSA[currentMesh] = collTSATmp;
               // Records the strip's centre mesh index for each of its 4 sample steps.
               for (int r = 0; r < samplesPerStrip - 1; r++) {
                  meshSequence[section * (numOfSamples - 1) + sampleIndex + r] = currentMesh;
               }
               currentMesh++;


               // TOP part
               l = -1;
               for (int m = sampleIndex; m < sampleIndex + samplesPerStrip && m < numOfSamples; m++) {
                  int j = (m * 2) * 3;
                  int f = (m * topSegmentCount[firstPoly]) * 3;

                  tmpArrayC[++l] = posOffset[j];
                  tmpArrayC[++l] = posOffset[j + 2];
                  tmpArrayC[++l] = (short) -posOffset[j + 1];
                  tmpArrayC[++l] = secArray[f];
                  tmpArrayC[++l] = secArray[f + 2];
                  tmpArrayC[++l] = (short) -secArray[f + 1];
               }

               VertexArray vaT = new VertexArray(stripVertexCount, 3, 2);

               vaT.set(0, stripVertexCount, tmpArrayC);

               VertexBuffer vbT = new VertexBuffer();
               vbT.setPositions(vaT, 1 / 32f, null);

               // Each section's profile entries hold variantCount blocks of topSegmentCount
               // entries, starting at topOffset. With 3 segments and variant 2, the first segment
               // is topOffset + 6.
               int topSeg = topOffset + segmentVariant[currentSubSample] * topSegmentCount[firstPoly];
               int topTexture = topSegmentTex[topSeg * 3];
               addQuad(false, stripVertexCount, tmpArrayC, vbT, textureParams, topTexture,
                     topSegmentTex[topSeg * 3 + 1], topSegmentTex[topSeg * 3 + 2],
                     new VertexArray(stripVertexCount, 2, 2), secArray4, 0, true);

               allAppearances[currentMesh] = appearances[topTexture];
               allVertexBuffer[currentMesh] = vbT;
               allTSA[currentMesh] = collTSATmp;
               currentMesh++;


               // Other top segments
               for (int ii = 1; ii < topSegmentCount[firstPoly]; ii++) {
                  l = -1;
                  for (int m = sampleIndex; m < sampleIndex + samplesPerStrip && m < numOfSamples; m++) {
                     int t = (m * topSegmentCount[firstPoly] + ii - 1) * 3;
                     int j = (m * topSegmentCount[firstPoly] + ii) * 3;

                     tmpArrayC[++l] = secArray[t];
                     tmpArrayC[++l] = secArray[t + 2];
                     tmpArrayC[++l] = (short) -secArray[t + 1];
                     tmpArrayC[++l] = secArray[j];
                     tmpArrayC[++l] = secArray[j + 2];
                     tmpArrayC[++l] = (short) -secArray[j + 1];
                  }

                  VertexArray vaTT = new VertexArray(stripVertexCount, 3, 2);

                  vaTT.set(0, stripVertexCount, tmpArrayC);

                  VertexBuffer vbTT = new VertexBuffer();
                  vbTT.setPositions(vaTT, 1 / 32f, null);

                  int seg = topOffset + ii + segmentVariant[currentSubSample] * topSegmentCount[firstPoly];
                  int segTexture = topSegmentTex[seg * 3];
                  addQuad(false, stripVertexCount, tmpArrayC, vbTT, textureParams, segTexture,
                        topSegmentTex[seg * 3 + 1], topSegmentTex[seg * 3 + 2],
                        new VertexArray(stripVertexCount, 2, 2), secArray4, ii * 2, true);

                  allAppearances[currentMesh] = appearances[segTexture];
                  allVertexBuffer[currentMesh] = vbTT;
                  allTSA[currentMesh] = collTSATmp;
                  currentMesh++;
               }

               // BOTTOM part
               l = -1;
               for (int m = sampleIndex; m < sampleIndex + samplesPerStrip && m < numOfSamples; m++) {
                  int j = (m * bottomSegmentCount[firstPoly]) * 3;
                  int f = (m * 2 + 1) * 3;

                  tmpArrayC[++l] = secArray2[j];
                  tmpArrayC[++l] = secArray2[j + 2];
                  tmpArrayC[++l] = (short) -secArray2[j + 1];
                  tmpArrayC[++l] = posOffset[f];
                  tmpArrayC[++l] = posOffset[f + 2];
                  tmpArrayC[++l] = (short) -posOffset[f + 1];
               }

               VertexArray vaTB;
               vaTB = new VertexArray(stripVertexCount, 3, 2);

               vaTB.set(0, stripVertexCount, tmpArrayC);

               VertexBuffer vbTB = new VertexBuffer();
               vbTB.setPositions(vaTB, 1 / 32f, null);

               int bottomSeg = bottomOffset + segmentVariant[currentSubSample] * bottomSegmentCount[firstPoly];
               int bottomTexture = bottomSegmentTex[bottomSeg * 3];
               addQuad(false, stripVertexCount, tmpArrayC, vbTB, textureParams, bottomTexture,
                     bottomSegmentTex[bottomSeg * 3 + 1], bottomSegmentTex[bottomSeg * 3 + 2],
                     new VertexArray(stripVertexCount, 2, 2), secArray5, 0, false);

               allAppearances[currentMesh] = appearances[bottomTexture];
               allVertexBuffer[currentMesh] = vbTB;
               allTSA[currentMesh] = collTSATmp;
               currentMesh++;

               // Other bottom segments
               for (int ii = 1; ii < bottomSegmentCount[firstPoly]; ii++) {
                  l = -1;
                  for (int m = sampleIndex; m < sampleIndex + samplesPerStrip && m < numOfSamples; m++) {
                     int j = (m * bottomSegmentCount[firstPoly] + ii) * 3;
                     int f = (m * bottomSegmentCount[firstPoly] + ii - 1) * 3;

                     tmpArrayC[++l] = secArray2[j];
                     tmpArrayC[++l] = secArray2[j + 2];
                     tmpArrayC[++l] = (short) -secArray2[j + 1];
                     tmpArrayC[++l] = secArray2[f];
                     tmpArrayC[++l] = secArray2[f + 2];
                     tmpArrayC[++l] = (short) -secArray2[f + 1];
                  }

                  VertexArray vaTT = new VertexArray(stripVertexCount, 3, 2);

                  vaTT.set(0, stripVertexCount, tmpArrayC);

                  VertexBuffer vbTT = new VertexBuffer();
                  vbTT.setPositions(vaTT, 1 / 32f, null);

                  int seg = bottomOffset + ii + segmentVariant[currentSubSample] * bottomSegmentCount[firstPoly];
                  int segTexture = bottomSegmentTex[seg * 3];
                  addQuad(false, stripVertexCount, tmpArrayC, vbTT, textureParams, segTexture,
                        bottomSegmentTex[seg * 3 + 1], bottomSegmentTex[seg * 3 + 2],
                        new VertexArray(stripVertexCount, 2, 2), secArray5, ii * 2, false);

                  allAppearances[currentMesh] = appearances[segTexture];
                  allVertexBuffer[currentMesh] = vbTT;
                  allTSA[currentMesh] = collTSATmp;
                  currentMesh++;
               }
               sampleIndex += (samplesPerStrip - 1);
            }
            // Steps past this section's blocks so the next section indexes its own entries.
            topOffset += topSegmentCount[firstPoly] * variantCount;
            bottomOffset += bottomSegmentCount[firstPoly] * variantCount;

            meshSink.submit(posOffset, numOfSamples, meshSequence, true);

         }
         jumpTo(streamOffset);
      } catch (Exception ex) {
         ex.printStackTrace();
         assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 938, ex.toString());

         failed = true;
      } catch (Error err) {
         assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 938, err.toString());

         failed = true;
      }

      System.gc();
      return true;
   }

   /**
    * Reads textureCount names, each a length char followed by that many chars, and makes one
    * texture per name in stream order. Only slots 0 and 1 of each 4-int textureParams record are
    * set here, to 0.
    */
   private Texture2D[] loadTextures(int currentByte, int textureCount, int[] textureParams) {
      StringBuffer imgName = new StringBuffer();

      Texture2D[] textures = new Texture2D[textureCount];
      for (int i = 0; i < textureCount; i++) {
         textureParams[i * 4] = 0;
         textureParams[1 + i * 4] = 0;
         int len = (readChar(currentByte));
         for (int k = 0; k < len; k++) {
            imgName.append(readChar(currentByte));
         }
         String imgFileName = imgName.toString();
         // Empties the buffer so the next name does not start with this one.
         imgName.setLength(0);
         Image img = loadImage(imgFileName);
         textures[i] = createTexture(imgFileName, img, false);
      }
      return textures;
   }

   /**
    * Offsets each sample sideways by its width along the horizontal normal, giving two edge points
    * per sample at one eighth of the raw scale.
    */
   private short[] computeStripOffsets(int[] sampleData, int numOfSamples) {
      // Six shorts per sample. The first edge point (x, y, z) on the +normal side is at 0-2, and
      // the second on the -normal side is at 3-5.
      short[] posOffset = new short[numOfSamples * 2 * 3];

      // Computing smooth vertex positions offsets
      float[] tmpArray0 = new float[2];
      float[] tmpArray1 = new float[2];
      float[] tmpArray2 = new float[2];
      float[] tmpArray3 = new float[2];
      float[] tmpArray4 = new float[2];
      for (int sample = 0; sample < numOfSamples; sample++) {
         boolean skip = false;

         if (sample == 0) {
            // (dy, -dx) is perpendicular to the step in the x-y plane. Dividing by 256f only
            // changes its length, which the width scaling normalises away.
            tmpArray1[0] = (sampleData[(sample + 1) * 5] - sampleData[sample * 5]) / 256f;
            tmpArray1[1] = (sampleData[1 + (sample + 1) * 5] - sampleData[1 + sample * 5]) / 256f;

            tmpArray4[0] = tmpArray1[1];
            tmpArray4[1] = - tmpArray1[0];

         } else if (sample == numOfSamples - 1) {
            tmpArray0[0] = (sampleData[sample * 5] - sampleData[(sample - 1) * 5]) / 256f;
            tmpArray0[1] = (sampleData[1 + sample * 5] - sampleData[1 + (sample - 1) * 5]) / 256f;

            tmpArray4[0] = tmpArray0[1];
            tmpArray4[1] = - tmpArray0[0];

         } else if (sampleData[sample * 5] == sampleData[(sample - 1) * 5]
               && sampleData[sample * 5 + 1] == sampleData[(sample - 1) * 5 + 1]
               && sampleData[sample * 5 + 2] == sampleData[(sample - 1) * 5 + 2]) {
            posOffset[sample * 6] = posOffset[(sample - 1) * 6];
            posOffset[sample * 6 + 1] = posOffset[(sample - 1) * 6 + 1];
            posOffset[sample * 6 + 2] = posOffset[(sample - 1) * 6 + 2];
            posOffset[sample * 6 + 3] = posOffset[(sample - 1) * 6 + 3];
            posOffset[sample * 6 + 4] = posOffset[(sample - 1) * 6 + 4];
            posOffset[sample * 6 + 5] = posOffset[(sample - 1) * 6 + 5];
            skip = true;
         } else {
            tmpArray0[0] = (sampleData[sample * 5] - sampleData[(sample - 1) * 5]) / 256f;
            tmpArray0[1] = (sampleData[1 + sample * 5] - sampleData[1 + (sample - 1) * 5]) / 256f;
            tmpArray1[0] = (sampleData[(sample + 1) * 5] - sampleData[sample * 5]) / 256f;
            tmpArray1[1] = (sampleData[1 + (sample + 1) * 5] - sampleData[1 + sample * 5]) / 256f;

            tmpArray2[0] = tmpArray0[1];
            tmpArray2[1] = - tmpArray0[0];
            tmpArray3[0] = tmpArray1[1];
            tmpArray3[1] = - tmpArray1[0];

            float tmp = inverseSqrt(tmpArray2[0] * tmpArray2[0] + tmpArray2[1] * tmpArray2[1]);
            tmpArray2[0] *= tmp;
            tmpArray2[1] *= tmp;

            tmp = inverseSqrt(tmpArray3[0] * tmpArray3[0] + tmpArray3[1] * tmpArray3[1]);
            tmpArray3[0] *= tmp;
            tmpArray3[1] *= tmp;

            // The sum of the unit normals of the incoming and outgoing steps points along the
            // bisector of the bend. It is rescaled to the width below.
            tmpArray4[0] = tmpArray2[0] + tmpArray3[0];
            tmpArray4[1] = tmpArray2[1] + tmpArray3[1];
         }

         if (skip == false) {

            float dist = 1f;
            float tmp = inverseSqrt(tmpArray4[0] * tmpArray4[0] + tmpArray4[1] * tmpArray4[1]) * dist;
            // The normal now has length equal to the width, so the two edge points lie 2 * width
            // apart. For example, width 512 gives edges 1024 raw apart, or 128 once stored.
            tmpArray4[0] *= tmp * sampleData[3 + sample * 5];
            tmpArray4[1] *= tmp * sampleData[3 + sample * 5];

            // Stored values are raw / 8 and are drawn with scale 1/32, so raw x 2560 becomes 320
            // here and 10.0 after scaling. Raw values beyond about ±262136 do not fit a short and
            // wrap on the narrowing cast.
            posOffset[sample * 6] = (short) ((sampleData[sample * 5] + tmpArray4[0]) / 8f);
            posOffset[sample * 6 + 1] = (short) ((sampleData[1 + sample * 5] + tmpArray4[1]) / 8f);
            posOffset[sample * 6 + 2] = (short) (sampleData[2 + sample * 5] >> 3);

            posOffset[sample * 6 + 3] = (short) ((sampleData[sample * 5] - tmpArray4[0]) / 8f);
            posOffset[sample * 6 + 4] = (short) ((sampleData[1 + sample * 5] - tmpArray4[1]) / 8f);
            posOffset[sample * 6 + 5] = (short) (sampleData[2 + sample * 5] >> 3);

            // Bank lifts one edge by bank>>4 on top of z>>3. Bank 32 raises the first edge by 2;
            // bank -64 raises the second edge by 4, since z - (-4). Zero bank leaves both edges
            // level. The shift rounds toward minus infinity, so bank -1 still lifts the second
            // edge by 1.
            if (sampleData[4 + sample * 5] > 0) {
               posOffset[sample * 6 + 2] = (short) ((sampleData[2 + sample * 5] >> 3) + (sampleData[4 + sample * 5] >> 4));
            } else {
               posOffset[sample * 6 + 5] = (short) ((sampleData[2 + sample * 5] >> 3) - (sampleData[4 + sample * 5] >> 4));
            }
         }
      }

      // After the loop the last three samples are overwritten with sample 0's edge points,
      // discarding what was computed for them, so the strip ends on the points it starts from.
      // This needs at least 3 samples; with fewer the index goes negative and throws
      // ArrayIndexOutOfBoundsException.
      posOffset[(numOfSamples - 1) * 6] = posOffset[0];
      posOffset[(numOfSamples - 1) * 6 + 1] = posOffset[1];
      posOffset[(numOfSamples - 1) * 6 + 2] = posOffset[2];
      posOffset[(numOfSamples - 1) * 6 + 3] = posOffset[3];
      posOffset[(numOfSamples - 1) * 6 + 4] = posOffset[4];
      posOffset[(numOfSamples - 1) * 6 + 5] = posOffset[5];

      posOffset[(numOfSamples - 2) * 6] = posOffset[0];
      posOffset[(numOfSamples - 2) * 6 + 1] = posOffset[1];
      posOffset[(numOfSamples - 2) * 6 + 2] = posOffset[2];
      posOffset[(numOfSamples - 2) * 6 + 3] = posOffset[3];
      posOffset[(numOfSamples - 2) * 6 + 4] = posOffset[4];
      posOffset[(numOfSamples - 2) * 6 + 5] = posOffset[5];

      posOffset[(numOfSamples - 3) * 6] = posOffset[0];
      posOffset[(numOfSamples - 3) * 6 + 1] = posOffset[1];
      posOffset[(numOfSamples - 3) * 6 + 2] = posOffset[2];
      posOffset[(numOfSamples - 3) * 6 + 3] = posOffset[3];
      posOffset[(numOfSamples - 3) * 6 + 4] = posOffset[4];
      posOffset[(numOfSamples - 3) * 6 + 5] = posOffset[5];

      return posOffset;
   }
}
