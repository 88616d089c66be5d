/*
 * Animates a scroll on its own thread by moving the canvas's scrollOffset toward targetOffset,
 * repainting and sleeping 25 ms after each move until the two are equal. The canvas's animating
 * flag stays set for the whole run. The step size grows each pass while it is below the canvas's
 * maximum step.
 */
package unnamed;

final class SlideThread extends Thread
{
	private final ItemListCanvas slider;

	SlideThread(ItemListCanvas slider)
	{
		this.slider = slider;
	}

	public void run()
	{
		ItemListCanvas.setAnimating(this.slider, true);
		ItemListCanvas.setAnimStep(this.slider, 1 - ItemListCanvas.getStepSize(this.slider));

		while (this.slider.targetOffset != this.slider.scrollOffset)
		{
			if (ItemListCanvas.getAnimStep(this.slider) < ItemListCanvas.getMaxStep(this.slider))
			{
				ItemListCanvas.advanceAnimStep(this.slider, ItemListCanvas.getStepSize(this.slider));
			}

			int distance = Math.abs(this.slider.targetOffset - this.slider.scrollOffset);
			int braked = this.slider.accelerate(distance);
			// The step is lowered to what accelerate returns for the remaining distance, but never
			// raised by it.
			if (braked < ItemListCanvas.getAnimStep(this.slider))
			{
				ItemListCanvas.setAnimStep(this.slider, braked);
			}

			if (this.slider.targetOffset > this.slider.scrollOffset)
			{
				this.slider.scrollOffset += ItemListCanvas.getAnimStep(this.slider);
				// Clamping keeps the offset from overshooting, so the loop's equality test can
				// end.
				if (this.slider.scrollOffset > this.slider.targetOffset)
				{
					this.slider.scrollOffset = this.slider.targetOffset;
				}
			}
			else if (this.slider.targetOffset < this.slider.scrollOffset)
			{
				this.slider.scrollOffset -= ItemListCanvas.getAnimStep(this.slider);
				if (this.slider.scrollOffset < this.slider.targetOffset)
				{
					this.slider.scrollOffset = this.slider.targetOffset;
				}
			}

			this.slider.refresh();

			try
			{
				Thread.sleep(25L);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		ItemListCanvas.setAnimating(this.slider, false);
	}
}
