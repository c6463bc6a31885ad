/*
 * Builds an image in which a source pixel block is repeated scaleX times across and scaleY times
 * down, and serves that image through the ImageProducer protocol. makeTile fills the tile and sets
 * the state to ready, while setError sets a pending producer to error. A consumer registered
 * before then receives the result when it arrives, and one registered afterwards receives it at
 * once. The consumers table also serves as the lock for the state fields, and each method copies
 * what it needs inside the lock, then calls consumers outside it.
 */
package ice.pilots.html4;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Enumeration;
import java.util.Hashtable;

class TileProducer implements ImageProducer {

	private int scaleX;
	private int scaleY;
	private int state; // 0 = pending, 1 = ready, 2 = error
	private Object pixels;
	private ColorModel colorModel;
	private int errorCode;
	private int scaledWidth;
	/**
	 * Keys are the registered consumers and every value is Boolean.TRUE, so the table acts as a
	 * set.
	 */
	private Hashtable consumers = new Hashtable();

	TileProducer(int scaleX, int scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.state = 0;
	}

	void makeTile(Object pixels, ColorModel colorModel, int width, int height) {
		Object consumer;
        synchronized (consumers) {

        	// Init fields
        	this.colorModel = colorModel;
        	// For width 10, scaleX 3, height 4 and scaleY 2, the buffer holds 30 by 8 = 240
        	// entries, of the same element type as the source.
        	scaledWidth = width * scaleX;
            int size = scaledWidth * (height * scaleY);
			if (pixels instanceof byte[]) {
				this.pixels = new byte[size];
			} else {
				this.pixels = new int[size];
			}

			// Copy regions and replicate fields
			for (int y = 0; y != height; y++) {
				// Copy source row y to the start of its scaled row, then repeat it scaleX times to
				// fill the row, which tiles the row rather than stretching it.
				System.arraycopy(pixels, y * width, this.pixels, y * scaledWidth,  width);
				replicateBlock(this.pixels, y * scaledWidth, width, scaleX);
			}
			// Repeat the whole block of height rows scaleY times downward.
			replicateBlock(this.pixels, 0, height * scaledWidth, scaleY);

			state = 1;

			// Reuse the parameters to carry the stored values out of the lock for delivery.
			pixels = this.pixels;
			colorModel = this.colorModel;
			width = this.scaledWidth;
            consumer = collectConsumers();
		}

		// Deliver pixels
		if (consumer instanceof ImageConsumer) {
			// Consumers stay registered after delivery, so a later makeTile delivers to them
			// again.
			deliverPixels((ImageConsumer)consumer, pixels, colorModel, width);
		} else if (consumer != null) {
			ImageConsumer consumers[] = (ImageConsumer[])consumer;
			for (int k = 0; k != consumers.length; k++) {
				deliverPixels(consumers[k], pixels, colorModel, width);
			}
		}
	}

	void setError(int errorCode) {
		Object consumer;
		synchronized (consumers) {
			// Once the tile is ready or has failed, the outcome is fixed and a later error is
			// ignored.
			if (state == 2 || state == 1) return;
			state = 2;
			this.errorCode = errorCode;
			pixels = null;
			colorModel = null;
			scaledWidth = 0;
			consumer = collectConsumers();
		}
		if (consumer instanceof ImageConsumer) {
			((ImageConsumer) consumer).imageComplete(errorCode);
		} else if (consumer != null) {
			ImageConsumer consumers[] = (ImageConsumer[]) consumer;
			for (int k = 0; k != consumers.length; k++) {
				consumers[k].imageComplete(errorCode);
			}
		}
	}

	//============================ ImageProducer ============================

	public void addConsumer(ImageConsumer consumer) {
		startProduction(consumer);
	}

	public void removeConsumer(ImageConsumer consumer) {
		consumers.remove(consumer);
	}

	public boolean isConsumer(ImageConsumer consumer) {
		return consumers.containsKey(consumer);
	}

    public void startProduction(ImageConsumer consumer) {
    	int state;
    	ColorModel colorModel;
    	Object pixels;
        int width, errorCode;
		synchronized (consumers) {
			// A consumer that is already registered gets nothing new here, even if the tile is now
			// ready.
			if (consumers.containsKey(consumer)) return;
			consumers.put(consumer, Boolean.TRUE);

			// Retrieve all data to run out of sync block
			state = this.state;
			colorModel = this.colorModel;
			pixels = this.pixels;
			width = this.scaledWidth;
			errorCode = this.errorCode;
		}

		// Deliver available data
		if (state == 1) {
			deliverPixels(consumer, pixels, colorModel, width);
		} else if (state == 2) {
			consumer.imageComplete(errorCode);
		}
    }

    public void requestTopDownLeftRightResend(ImageConsumer consumer) {
    	// Nothing to do here.
	}

	//============================ Helper Methods ============================

	private static void replicateBlock(Object buffer, int offset, int length, int times) {
		int mul = 1;
		// Each pass doubles the filled span, then one last copy fills the rest. For times 5 the
		// copies add 1, 2 and then 1 block, giving 5 blocks, and times 1 copies nothing.
		while (mul * 2 <= times) {
			System.arraycopy(buffer, offset, buffer, offset + mul * length, mul * length);
			mul *= 2;
		}
		System.arraycopy(buffer, offset, buffer, offset + mul * length, (times - mul) * length);
	}

	private Object collectConsumers() {
		// Returns null, the lone consumer itself, or an array snapshot, and callers tell these
		// cases apart with instanceof.
		int count = consumers.size();
		if (count == 0) {
			return null;
		} else if (count == 1) {
			return consumers.keys().nextElement();
		} else {
			ImageConsumer array[] = new ImageConsumer[count];
			Enumeration keys = consumers.keys();
			for (int i = 0; i != count; i++) {
				array[i] = (ImageConsumer) keys.nextElement();
			}
			return array;
		}
	}

   	private static void deliverPixels(ImageConsumer consumer, Object pixels, ColorModel colorModel, int width) {
		byte bufferB[] = null;
		int bufferI[] = null;
		int height;
		if (pixels instanceof byte[]) {
			bufferB = (byte[]) pixels;
			// Height comes from the buffer length, which makeTile sizes as scaledWidth times the
			// scaled height.
			height = bufferB.length / width;
  		} else {
			bufferI = (int[]) pixels;
			height = bufferI.length / width;
  		}
		// The whole image goes out in one setPixels call, matching these hints, and is followed by
		// STATICIMAGEDONE.
		consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
		consumer.setColorModel(colorModel);
	    consumer.setDimensions(width, height);
		if (bufferB != null) {
			consumer.setPixels(0, 0, width, height, colorModel, bufferB, 0, width);
		} else {
			consumer.setPixels(0, 0, width, height, colorModel, bufferI, 0, width);
		}
		consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
	}
}
