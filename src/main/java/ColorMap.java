import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 3D roadside model from the level data, drawn in perspective on the 176x220 screen

public final class ColorMap implements MediaControl {
    // 3x3 rotation + translation matrix
    private int m00, m01, m02, tx;
    /**
     * Fixed point with 1024 = 1.0, as the identity matrix in the constructor shows.
     */
    private int m10, m11, m12, ty;
    private int m20, m21, m22, tz;

    // Model cache
    private static Vector modelCache;
    private static ColorMap sharedInstance;

    // Shared triangle draw buffer, 8 ints per triangle
    private static int[] triangleBuffer;

    static {
        modelCache = new Vector();
        sharedInstance = new ColorMap();
        // 8 ints per triangle gives room for 256 triangles per model.
        triangleBuffer = new int[2048];
    }

    public ColorMap() {
        // Identity matrix
        m00 = m11 = m22 = 1024;  // 1.0 in fixed point
        m01 = m02 = m10 = m12 = m20 = m21 = 0;
        tx = ty = tz = 0;
    }

    // Reads 12 ints (3x4 matrix, row-major) from stream
    public final void read(DataInputStream dis) throws IOException {
        m00 = dis.readInt(); m01 = dis.readInt(); m02 = dis.readInt(); tx = dis.readInt();
        m10 = dis.readInt(); m11 = dis.readInt(); m12 = dis.readInt(); ty = dis.readInt();
        m20 = dis.readInt(); m21 = dis.readInt(); m22 = dis.readInt(); tz = dis.readInt();
    }

    // Converts 3x4 matrix to int array (12 elements)
    public final int[] getMatrix() {
        int[] m = new int[12];
        m[0] = m00;  m[1] = m01;  m[2] = m02;  m[3] = tx;
        m[4] = m10;  m[5] = m11;  m[6] = m12;  m[7] = ty;
        m[8] = m20;  m[9] = m21;  m[10] = m22; m[11] = tz;
        return m;
    }

    // Model cache registration -- returns the model's cache index

    public static int registerModel(int modelId) {
        // The returned id is the position in the cache, so release invalidates every id held
        // elsewhere. The data slots 0 to 2 stay null until prepare runs.
        for (int i = modelCache.size(); i-- > 0; ) {
            int[][] cached = (int[][]) modelCache.elementAt(i);
            if (cached[3][0] == modelId) return i; // already cached
        }
        int[][] entry = new int[4][];
        entry[3] = new int[]{modelId};
        modelCache.addElement(entry);
        return modelCache.size() - 1;
    }

    // Reloads all cached models from resources (resource ID = entry[3][0])
    public static void prepare() {
		int i;
        try {
            ResourceStore.flush();

            i = modelCache.size();
            while (i-- > 0) {
                int[][] entry = (int[][]) modelCache.elementAt(i);
                ResourceStore.load(entry[3][0], 1);
            }
            ResourceStore.flush();

            // All ids are queued first and loaded by the one flush above, then parsed here.
            i = modelCache.size();
            while (i-- > 0) {
                int[][] entry = (int[][]) modelCache.elementAt(i);
                int[][] parsed = parseModel(ResourceStore.getBytes(entry[3][0]), 1024);
                entry[0] = parsed[0];
                entry[1] = parsed[1];
                entry[2] = parsed[2];
                ResourceStore.release(entry[3][0], 3);
            }
        } catch (Exception e) {}
    }

    // Clears the model cache
    public static void release() {
        modelCache.removeAllElements();
    }

    // Parses binary model data into 3 arrays (vertex/face/color)
    // Returns {vertexArr, faceArr, colorArr}
    private static int[][] parseModel(byte[] data, int scale) {
        int length;
        int[][] result = new int[3][];

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

            // Vertices
            result[0] = new int[dis.readShort() * 3];
            length = result[0].length;
            int[] verts = result[0];
            for (int j = 0; j < length; j += 3) {
                // Each short maps to fixed point, so 32767 becomes 1024 and 16384 becomes 512. The
                // file stores x, z, y in that order, and y is sign-flipped.
                verts[j]     = (dis.readShort() << 10) / 32767; // x
                verts[j + 2] = (dis.readShort() << 10) / 32767; // z
                verts[j + 1] = (-dis.readShort() << 10) / 32767; // y, negated
            }

            // Faces
            int faceCount = dis.readShort();
            result[1] = new int[faceCount * 3];
            result[2] = new int[faceCount];

            int[] faces = result[1];
            int[] colors = result[2];
            int idx = 0;

            for (int j = 0; j < faceCount; j++) {
                // Vertex indices are unsigned bytes, so a model can address at most 256 vertices.
                faces[idx++] = dis.readByte() & 0xFF;
                faces[idx++] = dis.readByte() & 0xFF;
                faces[idx++] = dis.readByte() & 0xFF;
                colors[j] = dis.readInt(); // face color
            }

            dis.close();
        } catch (IOException e) {}
        return result;
    }

    // Full 3D render pipeline:
    // 1. Loads transform matrix from model
    // 2. Applies translation
    // 3. Loads cached vertex/face/color arrays
    // 4. Transforms vertices using the matrix
    // 5. Projects vertices to screen space (perspective)
    // 6. Collects triangle draw calls
    // 7. Draws them in reverse order

public static void draw(Graphics g, int[][] model, int x, int y, int z, int yaw) {
    // Every call overwrites the shared instance's matrix. model[0][0] is a cache id from
    // registerModel, and model[1] uses the 12-int layout of getMatrix.
    ColorMap renderer = sharedInstance;
    // Load matrix from model
    int[] matrix = model[1];
    renderer.m00 = matrix[0];  renderer.m01 = matrix[1];  renderer.m02 = matrix[2];  renderer.tx = matrix[3];
    renderer.m10 = matrix[4];  renderer.m11 = matrix[5];  renderer.m12 = matrix[6];  renderer.ty = matrix[7];
    renderer.m20 = matrix[8];  renderer.m21 = matrix[9];  renderer.m22 = matrix[10]; renderer.tz = matrix[11];

    // Turn about the vertical axis by the road's yaw at the mark (8192 = full turn)
    int c = ImageEncoder.cos(-yaw), s = ImageEncoder.sin(-yaw), row0, row2;
    row0 = renderer.m00; row2 = renderer.m20; renderer.m00 = (int) (((long) c * row0 + (long) s * row2) >> 13); renderer.m20 = (int) (((long) c * row2 - (long) s * row0) >> 13);
    row0 = renderer.m01; row2 = renderer.m21; renderer.m01 = (int) (((long) c * row0 + (long) s * row2) >> 13); renderer.m21 = (int) (((long) c * row2 - (long) s * row0) >> 13);
    row0 = renderer.m02; row2 = renderer.m22; renderer.m02 = (int) (((long) c * row0 + (long) s * row2) >> 13); renderer.m22 = (int) (((long) c * row2 - (long) s * row0) >> 13);
    row0 = renderer.tx; row2 = renderer.tz; renderer.tx = (int) (((long) c * row0 + (long) s * row2) >> 13); renderer.tz = (int) (((long) c * row2 - (long) s * row0) >> 13);

    // Apply translation
    renderer.tx += x;
    renderer.ty += y;
    renderer.tz += z;

    // Load model data
    int[][] modelData = (int[][]) modelCache.elementAt(model[0][0]);
    int[] vertices = modelData[0];

    // Transform all vertices (scale down by 32 to avoid overflow)
    int[] transformed = new int[vertices.length];
    int i = 0;
    for (int vertexCount = vertices.length / 3; vertexCount-- > 0; ) {
        // Shifting both factors by 5 keeps the product in 1024 units. For example, m=1024 and
        // v=512 give 32*16 = 512. Writes run z, y, x, and i then moves to the next vertex.
        int vx = vertices[i++] >> 5;
        int vy = vertices[i++] >> 5;
        int vz = vertices[i] >> 5;
        transformed[i--] = (renderer.m20 >> 5) * vx + (renderer.m21 >> 5) * vy + (renderer.m22 >> 5) * vz + renderer.tz;
        transformed[i--] = (renderer.m10 >> 5) * vx + (renderer.m11 >> 5) * vy + (renderer.m12 >> 5) * vz + renderer.ty;
        transformed[i] = (renderer.m00 >> 5) * vx + (renderer.m01 >> 5) * vy + (renderer.m02 >> 5) * vz + renderer.tx;
        i += 3;
    }

    // Project to screen; depth is clamped and left in place
    for (int n = transformed.length; n-- > 0; ) {
        // Walking backwards, n reaches z, then y, then x. Depth is held at Palette.nearDistance or
        // more. Example: y=400 at depth 1160 projects to 132 + 20 = 152.
        int depth = transformed[n--];
        if (depth < Palette.nearDistance) depth = Palette.nearDistance;
        transformed[n] = 132 + transformed[n] * 58 / depth;
        n--;
        transformed[n] = 88 + transformed[n] * 58 / depth;
    }

    // Collect triangles: y0, x0, y1, x1, y2, x2, color, depth sum
    int[] faces = modelData[1];
    int[] colors = modelData[2];
    int count = 0;
    int f = 0;
    while (f < faces.length) {
        int v0 = faces[f++] * 3;
        triangleBuffer[count++] = transformed[v0 + 1];
        triangleBuffer[count++] = transformed[v0];
        int depthSum = transformed[v0 + 2];
        int v1 = faces[f++] * 3;
        triangleBuffer[count++] = transformed[v1 + 1];
        triangleBuffer[count++] = transformed[v1];
        depthSum += transformed[v1 + 2];
        int v2 = faces[f] * 3;
        triangleBuffer[count++] = transformed[v2 + 1];
        triangleBuffer[count++] = transformed[v2];
        depthSum += transformed[v2 + 2];
        // Here f indexes the third vertex (3j+2), so f/3 is face j, and the increment moves f to
        // the next face.
        triangleBuffer[count++] = colors[f++ / 3];
        triangleBuffer[count++] = depthSum;
    }

    // Draw in reverse order, skipping the depth sum
    while (count > 0) {
        // Skips the depth sum. Coordinates were stored y before x, so popping them left to right
        // yields x2, y2, x1, y1, x0, y0.
        count--;
        g.setColor(triangleBuffer[--count]);
        g.fillTriangle(triangleBuffer[--count], triangleBuffer[--count], triangleBuffer[--count],
            triangleBuffer[--count], triangleBuffer[--count], triangleBuffer[--count]);
    }
}
}
