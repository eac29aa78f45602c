/*
 * Stand-in for Vuforia's matrix tools (see Vuforia.java): pose to OpenGL model-view matrix, and
 * the OpenGL projection of the camera's calibration (camera space: x right, y down, z away).
 */
package com.qualcomm.vuforia;

public final class Tool {

	private Tool() {
	}

	public static Matrix44F convertPose2GLMatrix(Matrix34F pose) {
		float[] p = pose.getData();
		float[] m = new float[16];
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 4; col++)
				m[col * 4 + row] = p[row * 4 + col];
		m[15] = 1;
		Matrix44F matrix = new Matrix44F();
		matrix.setData(m);
		return matrix;
	}

	public static Matrix44F getProjectionGL(CameraCalibration calibration, float near, float far) {
		float[] size = calibration.getSize().getData();
		float[] focal = calibration.getFocalLength().getData();
		float[] centre = calibration.getPrincipalPoint().getData();
		float[] m = new float[16];
		m[0] = 2 * focal[0] / size[0];
		m[5] = -2 * focal[1] / size[1];
		m[8] = 2 * centre[0] / size[0] - 1;
		m[9] = 1 - 2 * centre[1] / size[1];
		m[10] = (far + near) / (far - near);
		m[11] = 1;
		m[14] = -2 * far * near / (far - near);
		Matrix44F matrix = new Matrix44F();
		matrix.setData(m);
		return matrix;
	}
}
