/* Stand-in for the CameraX library, written for this module: frames come from a picture file. */
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;

/** Shows the bound camera's picture stretched to its size. */
public class PreviewView extends View {
	private Bitmap picture;
	private final Preview.SurfaceProvider surfaceProvider = picture -> {
		if (this.picture != picture) {
			this.picture = picture;
			invalidate();
		}
	};

	public PreviewView(Context context) { this(context, null); }
	public PreviewView(Context context, AttributeSet attrs) { super(context, attrs); }

	public Preview.SurfaceProvider getSurfaceProvider() { return surfaceProvider; }

	public MeteringPointFactory getMeteringPointFactory() { return (x, y) -> new MeteringPoint(); }

	@Override protected void onDraw(Canvas canvas) {
		if (picture != null) canvas.drawBitmap(picture, null, new Rect(0, 0, getWidth(), getHeight()), null);
	}
}
