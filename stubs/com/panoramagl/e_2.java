/*
 * Stand-in for the cubic panorama of the PanoramaGL renderer (the library is not served), and for
 * its camera (the type e() returns). Only the members PanoramaActivity calls, under the names it
 * calls them by; both keep what they are given.
 */
package com.panoramagl;

public class e_2 {
    private final Camera camera = new Camera();
    /** The six cube faces, by the index PanoramaActivity gives. */
    public final q[] faces = new q[6];

    public Camera e() {
        return camera;
    }

    public void a(q image, int face) {
        faces[face] = image;
    }

    /** Each field is named after what PanoramaActivity passes in. */
    public static class Camera {
        public float fov, maxFov, minFov, upLimit, downLimit, rightLimit, leftLimit;
        /** (rotateY, rotateX), as PanoramaActivity passes them to b and c. */
        public float[] initialLookAt, lookAt;

        public void b(float fov) {
            this.fov = fov;
        }

        public void f(float maxFov) {
            this.maxFov = maxFov;
        }

        public void e(float minFov) {
            this.minFov = minFov;
        }

        public void r(float upLimit) {
            this.upLimit = upLimit;
        }

        public void q(float downLimit) {
            this.downLimit = downLimit;
        }

        public void t(float rightLimit) {
            this.rightLimit = rightLimit;
        }

        public void s(float leftLimit) {
            this.leftLimit = leftLimit;
        }

        public void b(float first, float second) {
            initialLookAt = new float[] {first, second};
        }

        public void c(float first, float second) {
            lookAt = new float[] {first, second};
        }
    }
}
