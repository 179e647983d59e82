/*
 * Shows an article picture and, unless it is opened only for viewing, lets the user drag a square
 * crop frame over it and hands the cropped bitmap to the host activity. setArticleImage stores the
 * bitmap. It then either sizes the image view to the bitmap or installs a Drawable on the
 * selection view that draws the frame from the shared fields rectX, rectY and rectSize. onTouch
 * changes those fields as the user drags and redraws the selection view, and save maps them from
 * view coordinates to bitmap pixels. The last created instance is kept in a static field.
 */
package de.telnedor.besorger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ImageEditFragment extends Fragment implements View.OnTouchListener {

	Bitmap bitmap;
	public boolean hasImage;
	View selectFrame;
	
	// bitmap display offset and size:
	private int bitmapX, bitmapY, bitmapWidth, bitmapHeight;
	
	// (rectX, rectY) is the offset of the rectangle
	float rectX = 0, rectY = 0;
	/**
	 * Set when a new editable image is shown; the first draw, or save if it comes first, centres
	 * the frame and clears the flag.
	 */
	boolean mustInitRect;
	// can be:
	// 0 = none
	// 1 = top left
	// 2 = top right
	// 3 = bottom left
	// 4 = bottom right
	// 5 = move 
	int draggingState = 0;
	// old position
	float oldX = 0, oldY = 0;
	// size of rectangle
	float rectSize = 160;
	
	boolean onlyLook;

	/**
	 * Holds the fragment whose view was created most recently; onCreateView replaces it after
	 * rebuilding the previous one's view.
	 */
	public static ImageEditFragment currentImageEditFragment;
	
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
	    View view = inflater.inflate(
	        R.layout.articleimagefragment, container, false);
	    
	    // The old instance is cleared before its onCreateView is called, so that call finds no
	    // current instance and does not recurse back here.
	    if(currentImageEditFragment!=null) {
	    	ImageEditFragment tmp = currentImageEditFragment;
	    	currentImageEditFragment = null;
	    	tmp.onCreateView(inflater, container, savedInstanceState);
	    }
	    
	    currentImageEditFragment = this;

	    // Applies a bitmap that was set before this view existed.
	    if(bitmap!=null) {
	    	setArticleImage(bitmap, view, onlyLook);
	    }
	    
	    return view;
	  }
	  
	  @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The host activity must be an AbstractBesorgerActivity, or the cast below throws
		// ClassCastException.
		super.onActivityCreated(savedInstanceState);
		((AbstractBesorgerActivity)getActivity()).setRealImageEditFragment(this);
	}
	  
	  public void setArticleImage(Bitmap bitmap, View view, boolean onlyForLooking)
	  {
		  onlyLook = onlyForLooking;
		  hasImage = bitmap!=null;
		  this.bitmap = bitmap;

		  // The fields are stored before this check, so a call made without any view still keeps
		  // the bitmap for onCreateView to show later.
		  if(getView()==null && view==null)
			  return;
		  
		  if(getView()!=null && view==null)
			  view = getView();
		  
		  ImageView iview = (ImageView)view.findViewById(R.id.artikelbild);
		  if(bitmap==null) {
			   iview.setImageBitmap(null); 
			   hasImage = false;
			   (view.findViewById(R.id.bild_von_galerie)).setVisibility(View.VISIBLE);
			   (view.findViewById(R.id.bild_von_kamera)).setVisibility(View.VISIBLE);
			   (view.findViewById(R.id.textView1)).setVisibility(View.VISIBLE);
		  }
		  else {
			   (view.findViewById(R.id.bild_von_galerie)).setVisibility(View.GONE);
			   (view.findViewById(R.id.bild_von_kamera)).setVisibility(View.GONE);
			   (view.findViewById(R.id.textView1)).setVisibility(View.GONE);
			   iview.setOnTouchListener(this);
			   RelativeLayout.LayoutParams params;
			   iview.setImageBitmap(bitmap);
			   
			   selectFrame = view.findViewById(R.id.cropselection);
			   float scale = view.getResources().getDisplayMetrics().density;
			   
			   if(onlyForLooking) {
				   params = (RelativeLayout.LayoutParams)iview.getLayoutParams();
					 // The view size is the bitmap's pixel size times density, so each bitmap
					 // pixel spans one density-independent pixel; e.g. 100x80 pixels at density 2
					 // gives 200x160.
					 params.height=(int)(bitmap.getHeight()*scale);
					 params.width =(int)(bitmap.getWidth()*scale);
					 iview.setLayoutParams(params);
			   }
			   else {
				   params = (RelativeLayout.LayoutParams)iview.getLayoutParams();
					 params.height= RelativeLayout.LayoutParams.WRAP_CONTENT;
					 params.width =RelativeLayout.LayoutParams.WRAP_CONTENT;
					 iview.setLayoutParams(params);
					 mustInitRect = true;	
					 
					 Paint rectPaint = new Paint();
					 rectPaint.setColor(view.getResources().getColor(R.color.orange));
					 rectPaint.setStrokeWidth(2*scale);
					 rectPaint.setStyle(Paint.Style.STROKE);
					 
					 Paint circlePaint = new Paint();
					 circlePaint.setColor(Integer.MAX_VALUE);
					 
					 Paint halfPaint = new Paint();
					 halfPaint.setColor(0x68000000);
					 
					 // reset to zero, will be overwritten 
					 // when we draw the first time
					 
					 bitmapHeight = 0;
					 // Zero makes onTouch or save read the real displayed size from the image
					 // view.
					 bitmapWidth = 0;
						
					rectX = 0;
					rectY = 0;
						
					// old position
					oldX = 0;
					oldY = 0;
					// size of rectangle
					rectSize = 75*scale;
					 
					 
					 // The drawable paints the frame each time the selection view is drawn; the
					 // frame starts at 75 dp, which is also the minimum size onTouch allows.
					 selectFrame.setBackgroundDrawable(new Drawable() {
						
						@Override
						public void setColorFilter(ColorFilter cf) {
						}
						
						@Override
						public void setAlpha(int alpha) {
						}
						
						@Override
						public int getOpacity() {
							return 0;
						}
						
						@Override
						public void draw(Canvas canvas) {
							if(mustInitRect) {
								// Centres the frame once, on the first draw after a new image;
								// e.g. a 400 px wide view and rectSize 150 give rectX = 200 - 75 =
								// 125.
								rectX = selectFrame.getWidth()/2-rectSize/2;
								rectY = selectFrame.getHeight()/2-rectSize/2;
								mustInitRect = false;
						   }
							
							// Four bands shade everything outside the square (above it, left of
							// it, right of it and below it), leaving the square itself unshaded.
							canvas.drawRect(bitmapX, bitmapY, bitmapX+canvas.getWidth(), rectY, halfPaint);
							canvas.drawRect(bitmapX, rectY, rectX, rectY+rectSize, halfPaint);
							canvas.drawRect(rectX+rectSize, rectY, bitmapX+canvas.getWidth(), rectY+rectSize, halfPaint);
							canvas.drawRect(bitmapX, rectY+rectSize, bitmapX+canvas.getWidth(), bitmapY+canvas.getHeight(), halfPaint);
										
							canvas.drawRect(rectX, rectY, rectX+rectSize, rectY+rectSize, rectPaint);
							float radius = 7*scale; 
							// Each corner gets a filled handle square of side 2*radius centred on
							// that corner.
							canvas.drawRect(rectX-radius, rectY-radius, rectX+radius, rectY+radius, circlePaint);
							canvas.drawRect(rectX+rectSize-radius, rectY-radius, rectX+rectSize+radius, rectY+radius, circlePaint);
							canvas.drawRect(rectX-radius, rectY+rectSize-radius, rectX+radius, rectY+rectSize+radius, circlePaint);
							canvas.drawRect(rectX+rectSize-radius, rectY+rectSize-radius, rectX+rectSize+radius, rectY+rectSize+radius, circlePaint);
						}
					 });
			   }
		   }
	  }


	@Override
	public boolean onTouch(View v, MotionEvent event) { 
		// Falls back to the fragment's view when touches arrive before setArticleImage has found
		// the frame.
		if(selectFrame==null)
			selectFrame = getView().findViewById(R.id.cropselection);
		
		// The displayed size is taken lazily from the touched view, since setArticleImage resets
		// it to zero.
		if(bitmapWidth==0 || bitmapHeight==0) {
			bitmapWidth=v.getWidth();
			bitmapHeight=v.getHeight();
		}
		
		float scale = getActivity().getResources().getDisplayMetrics().density;
		int minRectSize = (int)(75*scale);
		
		float x = event.getX();
		float y = event.getY();
		
		System.out.println(""+((int)rectX)+" "+(int)x+"  "+(int)rectY+" "+(int)y);
		
		int corner_side = (int)(30*scale);
		
		// Hit zones extend corner_side (30 dp) each way from a corner. They are tested in the
		// order top-left, top-right, bottom-left, bottom-right, then the interior, so where zones
		// overlap on a small frame the earlier test wins.
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			// depending on what we click, we begin dragging
			if(rectX-corner_side<x && rectX+corner_side>x && rectY-corner_side<y && rectY+corner_side>y)
				draggingState = 1; // top left corner
			else if(rectX-corner_side+rectSize<x && rectX+corner_side+rectSize>x && rectY-corner_side<y && rectY+corner_side>y)
				draggingState = 2; // top right corner
			else if(rectX-corner_side<x && rectX+corner_side>x && rectY-corner_side+rectSize<y && rectY+corner_side+rectSize>y)
				draggingState = 3; // bottom left corner
			else if(rectX-corner_side+rectSize<x && rectX+corner_side+rectSize>x && rectY-corner_side+rectSize<y && rectY+corner_side+rectSize>y)
				draggingState = 4; // bottom right corner
			else if(rectX<x && rectX+rectSize>x && rectY<y && rectY+rectSize>y)
				draggingState = 5; // move overlay around
			else
				draggingState = 0; // do nothing
			
			// Each event stores its position, so ACTION_MOVE applies only the change since the
			// last event.
			oldX = x;
			oldY = y;
		}
		else if(event.getAction()==MotionEvent.ACTION_UP) {
			// stop current drag action, no drag in progress now
			draggingState = 0;
		}
		else if(event.getAction()==MotionEvent.ACTION_MOVE) {
			// apply dragging offset:
			if(draggingState!=0) {
				float movedX=x-oldX;
				float movedY=y-oldY;
				
				if(draggingState==5) {
					rectX+=movedX;
					rectY+=movedY;
					// Clamps the moved frame inside the displayed bitmap area on each axis.
					if(rectX<bitmapX)
						rectX=bitmapX;
					else if(rectX+rectSize>bitmapX+bitmapWidth)
						rectX=bitmapX+bitmapWidth-rectSize;
					if(rectY<bitmapY)
						rectY=bitmapY;
					else if(rectY+rectSize>bitmapY+bitmapHeight)
						rectY=bitmapY+bitmapHeight-rectSize;
				}
				else if(draggingState==1) {
					// Corner drags use only horizontal movement, so the frame stays square. The
					// top-left drag shifts both offsets by movedX and shrinks the size, leaving
					// the bottom-right corner fixed. E.g. rectSize 200, minimum 150 and movedX 80:
					// 200 - 80 < 150, so movedX becomes 50 and the size ends at 150.
					if(rectSize-movedX<minRectSize)
						movedX=rectSize-minRectSize;
					if(rectX+movedX<bitmapX)
						movedX=bitmapX-rectX;
					if(rectY+movedX<bitmapY)
						movedX=bitmapY-rectY;
					rectX+=movedX;
					rectY+=movedX;
					rectSize-=movedX;
				}
				else if(draggingState==2) {
					// The top-right drag grows the size by movedX and raises the top by the same
					// amount, keeping the bottom-left corner fixed.
					if(rectSize+movedX<minRectSize)
						movedX=-(rectSize-minRectSize);
					if(rectX+rectSize+movedX>bitmapX+bitmapWidth)
						movedX=bitmapX+bitmapWidth-rectX-rectSize;
					if(rectY-movedX<bitmapY)
						movedX=rectY-bitmapY;
					rectY-=movedX;
					rectSize+=movedX;
				}
				else if(draggingState==3) {
					// The bottom-left drag shifts the left edge and shrinks the size, leaving
					// rectY unchanged.
					if(rectSize-movedX<minRectSize)
						movedX=rectSize-minRectSize;
					if(rectX+movedX<bitmapX)
						movedX=bitmapX-rectX;
					if(rectY+rectSize-movedX>bitmapY+bitmapHeight)
						movedX=rectY+rectSize-bitmapY-bitmapHeight;
					rectX+=movedX;
					rectSize-=movedX;
				}
				else if(draggingState==4) {
					// The bottom-right drag keeps the top-left corner fixed; the minimum size is
					// enforced after the edge limits.
					if(rectX+rectSize+movedX>bitmapX+bitmapWidth)
						movedX=bitmapX+bitmapWidth-rectX-rectSize;
					if(rectY+rectSize+movedX>bitmapY+bitmapHeight)
						movedX=bitmapY+bitmapHeight-rectY-rectSize;
					rectSize+=movedX;
					if(rectSize<minRectSize)
						rectSize=minRectSize;
				}
				
				oldX = x;
				oldY = y;
				
				// redraw it:
				selectFrame.invalidate();
			}
		}
		
		// Returning true consumes the touch, which keeps the view delivering the MOVE and UP
		// events of the same gesture.
		return true; 
	}


	public void save() {
		// In view-only mode nothing is reported to the activity.
		if(!onlyLook) {
			if(bitmap==null) {
				//no bitmap, so return null!
				((AbstractBesorgerActivity)getActivity()).donePicture(null);
			}
			else {
				if(bitmapWidth==0 || bitmapHeight==0){
				   ImageView v = ((ImageView)getView().findViewById(R.id.artikelbild));
				   bitmapWidth = v.getWidth();
				   bitmapHeight = v.getHeight();
				}
				
				// init rect if not done yet:
				if(mustInitRect) {
					// Same centring as the first draw, but based on the image size, for a save
					// that happens before the frame was ever drawn.
					rectX = bitmapWidth/2-rectSize/2;
					rectY = bitmapHeight/2-rectSize/2;
					mustInitRect = false;
				}
				
				// Scales from view to bitmap pixels on each axis; e.g. a 1000 px wide bitmap shown
				// 500 px wide maps rectX 100 to x 200 and rectSize 150 to w 300.
				int x = (int)(rectX*bitmap.getWidth()/bitmapWidth);
				int y = (int)(rectY*bitmap.getHeight()/bitmapHeight);
				int w = (int)(rectSize*bitmap.getWidth()/bitmapWidth);
				int h = (int)(rectSize*bitmap.getHeight()/bitmapHeight);
				 
				Bitmap bmp = Bitmap.createBitmap(bitmap, x, y, w, h);
				
				// Crops wider than 512 pixels are scaled down to 512 by 512.
				if(w > 512)
					bmp = Bitmap.createScaledBitmap(bmp, 512, 512, true);

				((AbstractBesorgerActivity)getActivity()).donePicture(bmp);
			}
		}
	}

}
