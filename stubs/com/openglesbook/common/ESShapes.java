/*
 * Stand-in for ESShapes of the OpenGL ES 2.0 book's helper library, which no registry serves: a
 * small working replacement holding only what UniverseRenderer calls.
 */
package com.openglesbook.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class ESShapes {

    private FloatBuffer mVertices;
    private FloatBuffer mNormals;
    private FloatBuffer mTexCoords;
    private ShortBuffer mIndices;
    private int mNumIndices;

    /**
     * Builds a sphere of the given radius around the origin: numSlices meridians and numSlices / 2
     * bands from pole to pole, with a unit normal and a texture coordinate at each vertex, and
     * triangles wound counter-clockwise as seen from inside, where the camera sits.
     */
    public void genSphere(int numSlices, float radius) {
        int numParallels = numSlices / 2;
        int numVertices = (numParallels + 1) * (numSlices + 1);
        mNumIndices = numParallels * numSlices * 6;
        mVertices = floatBuffer(numVertices * 3);
        mNormals = floatBuffer(numVertices * 3);
        mTexCoords = floatBuffer(numVertices * 2);
        mIndices = ByteBuffer.allocateDirect(mNumIndices * 2).order(ByteOrder.nativeOrder())
                .asShortBuffer();

        for (int i = 0; i <= numParallels; i++) {
            double polar = Math.PI * i / numParallels;
            for (int j = 0; j <= numSlices; j++) {
                double azimuth = 2 * Math.PI * j / numSlices;
                float x = (float) (Math.sin(polar) * Math.sin(azimuth));
                float y = (float) Math.cos(polar);
                float z = (float) (Math.sin(polar) * Math.cos(azimuth));
                mNormals.put(x).put(y).put(z);
                mVertices.put(x * radius).put(y * radius).put(z * radius);
                mTexCoords.put((float) j / numSlices).put((float) i / numParallels);
            }
        }

        for (int i = 0; i < numParallels; i++) {
            for (int j = 0; j < numSlices; j++) {
                short top = (short) (i * (numSlices + 1) + j);
                short bottom = (short) (top + numSlices + 1);
                mIndices.put(top).put((short) (bottom + 1)).put(bottom);
                mIndices.put(top).put((short) (top + 1)).put((short) (bottom + 1));
            }
        }

        mVertices.position(0);
        mNormals.position(0);
        mTexCoords.position(0);
        mIndices.position(0);
    }

    private static FloatBuffer floatBuffer(int count) {
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public FloatBuffer getVertices() {
        return mVertices;
    }

    public FloatBuffer getNormals() {
        return mNormals;
    }

    public FloatBuffer getTexCoords() {
        return mTexCoords;
    }

    public ShortBuffer getIndices() {
        return mIndices;
    }

    public int getNumIndices() {
        return mNumIndices;
    }
}
