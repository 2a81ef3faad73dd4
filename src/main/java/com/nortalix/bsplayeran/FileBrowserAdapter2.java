/*
 * Builds and binds the row or grid-cell views of a media file browser for a FileListAdapter in one
 * of five view modes, and loads each item's thumbnail on a background task. getView, or
 * getGridView in mode 4, reuses views through ViewHolder and fills in the title, the checkbox
 * state, the new badge and the size or position text from the MediaItem. It then calls
 * bindThumbnail, which puts a placeholder AsyncDrawable tied to a ThumbnailLoaderTask into the
 * ImageView and starts the task. The task picks a loader for the mode through loadBitmap and fades
 * the result in only if the view still belongs to it. Sizes come from updateLayout, with cellWidth
 * and cellHeight static and shared by all instances, and release() frees the cached bitmaps and
 * stops later binding.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Date;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public final class FileBrowserAdapter2
{
	/**
	 * Obtained from the context in the constructor and used for every row or cell inflated by
	 * getView and getGridView.
	 */
	private LayoutInflater inflater = null;

	// 0 = tiny icons, 1 = icons, 2 = detailed, 3 = covers, 4 = grid
	private int	viewMode = 1;
	
	/**
	 * Source of the items, the item count and the selection state; checkbox clicks write back to
	 * it through setItemChecked.
	 */
	private FileListAdapter listener = null;
	private Context context = null;	
	/**
	 * Fallback icon for files with no extension or an unknown one, built lazily by the loaders on
	 * first use and then returned for every later item of that kind. The smb flag of that first
	 * item decides how it is drawn.
	 */
	private Bitmap fileIcon = null;
	private Bitmap videoIcon;
	private Bitmap audioIcon;
	private Bitmap subtitleIcon;
	/**
	 * Placeholder shown inside the AsyncDrawable while a thumbnail loads, and used as the
	 * background during the fade. Its shape depends on the view mode chosen in the constructor.
	 */
	private Bitmap loadingBitmap = null;
	/**
	 * Copied from the light-theme flag in the constructor; when true, setImageWithFade cross-fades
	 * new thumbnails instead of swapping them at once.
	 */
	private boolean animateImages = true;
	/**
	 * Set by release(); loader tasks test it before and after decoding and drop their result once
	 * it is true.
	 */
	private boolean released = false;
	/**
	 * While true, each loader task blocks on lock at the start of decodeThumbnail until it is
	 * woken and finds the flag cleared or itself cancelled.
	 */
	protected boolean paused = false;
	private final Object lock = new Object();
	/**
	 * Id of the highlighted item; 0 means none, so an item with id 0 is never drawn in
	 * selectedColor.
	 */
	private long selectedId = 0;
		
	/**
	 * Long and short screen edges, set together in updateLayout from its screen width and height.
	 */
	private int longSide = 0;
	private int shortSide = 0;
	
	/**
	 * Cover size used by mode 3 and by the mode 3 and 4 placeholder, computed by computeThumbSize.
	 * These are per instance, unlike cellWidth and cellHeight.
	 */
	private int coverWidth = 0;
	private int coverHeight = 0;
	
	/**
	 * Static, so the cell size set by one adapter's updateLayout is seen by every instance; 0
	 * means not yet computed, and the loaders return null or skip folder icons until it is set.
	 */
	public static int cellWidth = 0;
	public static int cellHeight = 0;
	
	/**
	 * Background drawn behind icons in modes 2 and 3 on the dark theme; a theme override wins over
	 * the Gallery1 style value.
	 */
	private int backgroundRes;
	
	public FileBrowserAdapter2(Context context, FileListAdapter listener, int viewMode, View root)	
	{
		released = false;
		this.viewMode = viewMode;
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Index 0 of the Gallery1 styleable is read as the item background resource, with 0 when
		// the theme does not define it.
		TypedArray a = context.obtainStyledAttributes(R.styleable.Gallery1);
		
		if(ThemeConfig.itemBackground != 0)
			backgroundRes = ThemeConfig.itemBackground;
		else
			backgroundRes = a.getResourceId(0, 0);
		
		// A TypedArray must be recycled once read, so this happens right after the single value is
		// taken.
		a.recycle();
		
		// updateLayout does nothing when both sizes are 0, so this call leaves all sizes as they
		// are; real sizes come from a later updateLayout call with the screen dimensions.
		if(cellWidth==0 || cellHeight==0 || coverWidth==0 || coverHeight==0)
			updateLayout(context, 0, 0, root);
		
		// Loads the shared BitmapUtils icons (folder, back, video, audio, subtitle, unknown) that
		// every loader below draws from.
		BitmapUtils.loadIcons(context);
		
		this.listener = listener;
		this.context = context; 
	    
		// Kept in its own field because release() clears context, while decodeThumbnail and
		// setImageWithFade still build drawables from resources afterwards.
		resources = this.context.getResources();
		
	    TypedValue tv = new TypedValue();
		
		Resources.Theme theme = this.context.getTheme(); 
		// resolveAttribute fills tv with the resolved theme value, and tv.data is taken as a
		// colour. The same TypedValue is reused for the second attribute, so each result is copied
		// out before the next lookup.
		theme.resolveAttribute(R.attr.gviewTitleAct, tv, true); 
		selectedColor = tv.data;

		theme.resolveAttribute(R.attr.gviewTitle, tv, true); 
		normalColor = tv.data;		
		
		// Mode 2 gets a screen-sized placeholder, and modes 3 and 4 a rounded one of coverWidth by
		// coverHeight. Modes 0 and 1 get the small item bitmap.
		if(this.viewMode>1)
		{
			if(this.viewMode<3)
				loadingBitmap = BitmapUtils.createScreenPlaceholder(ThemeConfig.lightTheme);
			else
				loadingBitmap = BitmapUtils.createRoundedBitmap(coverWidth, coverHeight);
		}
		else
			loadingBitmap = BitmapUtils.createItemBitmap();	

		animateImages = ThemeConfig.lightTheme;
	}
	
	/**
	 * Sets released before recycling anything, so tasks still running discard their bitmaps
	 * instead of handing them to a view. The shared BitmapUtils icons are never recycled here,
	 * because the loaders can return them unchanged and other views may still be drawing them.
	 */
	public void release()
	{
		released = true;
		
		if(loadingBitmap != null)
		{
			loadingBitmap.recycle();
			loadingBitmap = null;
		}
		
		if(fileIcon != null && !isSharedIcon(fileIcon))
		{
			fileIcon.recycle();
			fileIcon = null;
		}
		
		if(videoIcon != null && !isSharedIcon(videoIcon))
		{
			videoIcon.recycle();
			videoIcon = null;
		}
		
		if(audioIcon != null && !isSharedIcon(audioIcon))
		{
			audioIcon.recycle();
			audioIcon = null;
		}
		
		if(subtitleIcon != null && !isSharedIcon(subtitleIcon))
		{
			subtitleIcon.recycle();
			subtitleIcon = null;
		}
		
		// With context null, getView returns convertView untouched, so nothing is bound after
		// release.
		context = null;
	}

	/** The BitmapUtils icons, which fitToSize, fitToScreen and createFilledFrame may hand back as they are. */
	private static boolean isSharedIcon(Bitmap b)
	{
		return b == BitmapUtils.videoIcon || b == BitmapUtils.audioIcon || b == BitmapUtils.subtitleIcon || b == BitmapUtils.unknownIcon || b == BitmapUtils.folderIcon;
	}
	
	public void setSelectedId(long id)
	{
		selectedId = id;
	}
	
	/**
	 * Sets the static cell size and the cover size for the given screen. In portrait at 720x1280
	 * with density 2, mode 4 uses 3 columns and 20 px spacing, giving cellWidth (720 - 60) / 3 =
	 * 220 and cellHeight 123. Other modes give cellWidth 720 * 0.65 = 468 and cellHeight 263. root
	 * is used only in mode 4 to set up the GridView.
	 */
	public void updateLayout(Context context, int screenWidth, int screenHeight, View root)
	{
		// A zero width or height leaves every size unchanged.
		if(screenWidth!=0 && screenHeight!=0)
		{
			if(screenWidth < screenHeight)
			{
				// Portrait grid: two columns up to 480 px wide, three above that, with one 10 dp
				// spacing counted per column.
				if(viewMode == 4)
				{
					GridView gvFiles = (GridView)root.findViewById(R.id.gridview);
			
					float spacing = context.getResources().getDisplayMetrics().density * 10;				
					float spacingTotal = (spacing * (screenWidth<=480 ? 2 : 3));
					
					cellWidth  = (int)((screenWidth - spacingTotal) / (screenWidth<=480 ? 2F : 3F));
					
					gvFiles.setColumnWidth(cellWidth);
					gvFiles.setNumColumns(screenWidth<=480 ? 2 : 3);
					gvFiles.setDrawSelectorOnTop(true);
				}			
				else
				{
					cellWidth  = (int)(screenWidth * 0.65);
				}
				
				// The height keeps a 16:9 ratio with the width, e.g. 220 / 1.7778 = 123 after
				// truncation.
				cellHeight = (int)(cellWidth/1.777777778);
			}
			else
			{
				// Landscape grid: four columns above 800 px wide, otherwise three. At 1280x720
				// with density 2 this gives (1280 - 80) / 4 = 300 by 168.
				if(viewMode == 4)
				{
					GridView gvFiles = (GridView)root.findViewById(R.id.gridview);
			
					float spacing = context.getResources().getDisplayMetrics().density * 10;			
					float spacingTotal = (spacing * (screenWidth>800 ? 4 : 3));				
					
					cellWidth  = (int)((screenWidth - spacingTotal) / (screenWidth>800? 4F : 3F));
					
					gvFiles.setColumnWidth(cellWidth);			
					gvFiles.setNumColumns(screenWidth>800 ? 4 : 3);
					gvFiles.setDrawSelectorOnTop(true);				
				}			
				else
					cellWidth  = (int)(screenHeight * 0.65);
					
				cellHeight = (int)(cellWidth/1.777777778);
			}				
			
			if(screenWidth > screenHeight)
			{
				longSide = screenWidth;
				shortSide = screenHeight;			
			}
			else
			{
				longSide = screenHeight;
				shortSide = screenWidth;			
			}
			
			computeThumbSize(screenWidth, screenHeight);		
			BitmapUtils.computeItemSize();
		}
	}
	
	private void computeThumbSize(int screenWidth, int screenHeight)
	{
		// In landscape the height drives the size: 75% of the screen height plus
		// BitmapUtils.reservedSize, with the width set to 16:9 of that.
		if(screenWidth > screenHeight)
		{
			coverHeight = (int)(screenHeight * 0.75);
			coverHeight += BitmapUtils.reservedSize;
			coverWidth = (int)(coverHeight * 1.777777778);	
		}
		else
		{
			// In portrait the width drives the size: 720 px wide gives coverWidth 540, and the
			// last assignment sets coverHeight to 540 / 1.7778 = 303.
			coverWidth = (int)(screenWidth * 0.75);
			coverHeight += BitmapUtils.reservedSize;
			coverHeight = (int)(coverWidth / 1.777777778);						
		}
	}
		
	/**
	 * Row views are reused through ViewHolder. Mode 4 goes to getGridView. Checkbox state is
	 * refreshed on every bind.
	 */
	public final View getView(int position, View convertView, ViewGroup parent, int configuration, SelectionList<MediaItem> selection)
	{
		// context is null only after release(), and the unbound view is handed back as it came.
		if(context == null)
			return convertView;

        if(viewMode == 4)
        	return getGridView(position, convertView, parent);
        		
	    View vi = convertView;
	    boolean loadThumbnail = false;
	    ViewHolder holder;
	    
	    if (convertView == null)
        {
	    	// Mode 0 uses the compact row, modes 2 and 3 the thumbnail row, and mode 1 the
	    	// standard row.
	    	if(viewMode == 0)
	    		vi = inflater.inflate(R.layout.list_item0, null); 
	    	else
	    	{
		    	if(viewMode > 1)
			        vi = inflater.inflate(R.layout.list_item_thp, null);
		    	else
			        vi = inflater.inflate(R.layout.list_item, null);
	    	}
	    	
	        holder = new ViewHolder();
	        
	        holder.title = (TextView)vi.findViewById(R.id.folder);
	        holder.size = (TextView)vi.findViewById(R.id.fsize);
	        
	        // Layouts without a separate fsize view combine position and size in fpossize. Which
	        // of the two views position refers to decides how the text is composed further down.
	        if(holder.size == null)
	        	holder.position = (TextView)vi.findViewById(R.id.fpossize);
	        else
	        	holder.position = (TextView)vi.findViewById(R.id.fpos);
	        
	        holder.icon = (ImageView)vi.findViewById(R.id.icon);
	        holder.checkBox = (CheckBox)vi.findViewById(R.id.selcbox);
	        holder.newBadge = (TextView)vi.findViewById(R.id.fnew);
	        
	        if(holder.checkBox != null)
	        {
		        // The click handler reads the position from the checkbox tag rather than capturing
		        // it. The tag is reset on every bind, so a reused row reports its current item.
		        holder.checkBox.setOnClickListener(
					new View.OnClickListener() 
					{
						@Override
						public void onClick(View v)
						{
							CheckBox cb = (CheckBox)v;
							int position = (Integer)cb.getTag();
							
							if(listener!=null && cb!=null)
								listener.setItemChecked(position, cb.isChecked());
						}
					});	        	
	        }
	        
			if(ThemeConfig.lightTheme)
			{
				holder.title.setTextColor(0xff000000);  
				
				// Some layouts have no position view at all, so it is checked before colouring.
				if(holder.position != null)
					holder.position.setTextColor(0xff999999);				
			}	        
			
			// Mode 2 sizes the icon to the cell only on the light theme. Mode 1 always uses the
			// BitmapUtils item size, so the placeholder and the thumbnail take the same space.
			if(viewMode==2)
			{
				if(ThemeConfig.lightTheme)
				{
	        		ViewGroup.LayoutParams iconParams = (ViewGroup.LayoutParams)holder.icon.getLayoutParams();
	        		iconParams.width = cellWidth;
	        		iconParams.height = cellHeight;
	        	}	        							
			}
			else if(viewMode==1)
			{
	        	ViewGroup.LayoutParams iconParams = (ViewGroup.LayoutParams)holder.icon.getLayoutParams();
	        	iconParams.width = BitmapUtils.itemWidth;
	        	iconParams.height = BitmapUtils.itemHeight;		        	
			}
			
			if(viewMode>1 && !ThemeConfig.lightTheme)
				holder.icon.setBackgroundResource(backgroundRes);        							
			
			// The cover title is kept 2 px wider than the cover and centred under it. The icon
			// gets fixed cover-sized LinearLayout parameters and FIT_CENTER scaling.
			if(viewMode==3)
			{
				holder.title.setWidth(coverWidth+2);
				holder.title.setGravity(Gravity.CENTER_HORIZONTAL);
        	
	            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(coverWidth, coverHeight);
	            holder.icon.setLayoutParams(iconParams);
	            
	            holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER); 
			}
			
	        vi.setTag(holder);
        }
        else
            holder = (ViewHolder)vi.getTag();
            
	        if(holder.checkBox != null)
	        {
	        	holder.checkBox.setTag(Integer.valueOf(position));
	        	holder.checkBox.setVisibility(listener.isSelectionMode() ? View.VISIBLE : View.GONE);
	        	holder.checkBox.setChecked(listener.isItemChecked(position));
	        	holder.checkBox.setEnabled(listener.isItemEnabled(position));
	        }        

        // A position outside the listener's range returns the view without binding any item data.
        if(position >= 0 && position < listener.getCount())        
        {
			MediaItem mi = (MediaItem)listener.getItem(position);

			// Recoloured on every bind, so a reused row does not keep the highlight of the item it
			// showed before.
			holder.title.setTextColor(selectedId>0 && selectedId==mi.getId() ? selectedColor : normalColor); 

			// Folders never start a loader task. Modes 2 and 3 draw the folder icon directly, but
			// only once the cell size is known. Mode 1 shows the back icon for rank 5, and mode 0
			// shows no icon.
			if(mi.isDirectory())
			{	
				holder.title.setText(mi.getDisplayName());
				
				if(viewMode>1)
				{
					if(cellWidth!=0 && cellHeight!=0)
					{		
						if(viewMode<3)
							holder.icon.setImageBitmap(BitmapUtils.fitToScreen(BitmapUtils.folderIcon, false, ThemeConfig.lightTheme));
						else
							holder.icon.setImageBitmap(BitmapUtils.fitToSize(BitmapUtils.folderIcon, coverWidth, coverHeight, false));
					}
				}
				else
				{
					if(viewMode>0)
					{
						holder.icon.setImageBitmap(BitmapUtils.fitWithBorder(mi.getRank()==5 ? BitmapUtils.backIcon : BitmapUtils.folderIcon));
						// Clears the icon tag set for folder rows.
						holder.icon.setTag(null);
					}
				
					// The size and position texts are cleared so that a reused row does not show
					// the previous file's details.
					if(holder.size != null)
						holder.size.setText("");

					holder.position.setText("");
				}
			}
			else
			{
				long duration = mi.getDuration();
				long position_ = mi.getPosition();
				
				long fileSize = mi.getFileSize();
				Date lastModifiedDate = new Date(mi.getModTime());
				DecimalFormat df = new DecimalFormat("###.##");
				
				// The item's format info replaces the size text when present. Otherwise a
				// 5,242,880-byte file shows as 5MiB, because the ###.## pattern drops trailing
				// zeros.
				String smb = mi.getFormatInfo();
				
				if(smb == null)
				{
					// 1536 bytes shows as 1.5KiB.
					if (fileSize < 1024) 
						smb = Long.toString(fileSize) + "B";
					else if (fileSize < 1048576)
						smb = df.format(fileSize / 1024f) + "KiB";
					else
						smb = df.format((fileSize / 1024f) / 1024f) + "MiB";	
				}				

				if(holder.newBadge != null)
				{
					// The age is counted in whole days by treating getDateAdded as seconds since
					// the epoch. An item added 4.9 days ago gives 4 and shows the badge unless it
					// is marked; one added 5 days ago hides it.
					long cdate = System.currentTimeMillis();
					long fdate = mi.getDateAdded();
									
					long lmdays = ((((cdate / 1000) - fdate) / 60) / 60) / 24;
					holder.newBadge.setVisibility(!mi.isMarked() && lmdays < 5 ? View.VISIBLE : View.GONE);
				}
				
				if(viewMode>1)
					holder.title.setText(mi.getDisplayName());				
				else
				{
					String fileName =  mi.getName();	
					
					// A file without a name returns here, before its title and text are set and
					// without loading a thumbnail.
					if(fileName==null) return vi;
					
					holder.title.setText(mi.getDisplayName());		

					boolean isSmb = (fileName.startsWith("smb://"));					
						
					if(isSmb)
						smb += " (LAN)";
					
					// In the combined layout one line holds position/duration and then the size
					// after a bar. In the split layout the size and position views are filled
					// separately, and the position view is cleared when the duration is unknown.
					if(holder.size == null)
					{
						if(duration > 0)
							holder.position.setText(BSPMisc.formatDurationHms(position_) + "/" + BSPMisc.formatDurationHms(duration) + " | " + smb);
						else
							holder.position.setText(smb);
					}
					else
					{
						holder.size.setText(smb);
						
						if(duration > 0)
							holder.position.setText(BSPMisc.formatDurationHms(position_) + "/" + BSPMisc.formatDurationHms(duration));
						else
							holder.position.setText("");
					}
				}
				
				loadThumbnail = true;
			}
			
			if(loadThumbnail)
			{	
				// Mode 0 rows have no icon to fill, so no task is started for them.
				if(viewMode != 0)
					bindThumbnail(holder.icon, mi, position);			
			}
        }
		return vi;
    }	
	
	/**
	 * Binds one GridView cell in mode 4. The icon's height is fixed to the static cellHeight,
	 * while its width follows the column width set in updateLayout. Folders are drawn directly,
	 * and files go through bindThumbnail.
	 */
	public View getGridView(int position, View convertView, ViewGroup parent) 
	{		
	    View vi = convertView;
		ViewHolder holder;
		
	    if (convertView == null)
        {
	        vi = inflater.inflate(R.layout.grid_item, null);
	        holder = new ViewHolder();
	        
	        holder.title = (TextView)vi.findViewById(R.id.folder);
	        holder.icon = (BImgView)vi.findViewById(R.id.icon);
	        holder.icon.getLayoutParams().height = cellHeight;
	        holder.checkBox = (CheckBox)vi.findViewById(R.id.selcbox);
	        holder.newBadge = (TextView)vi.findViewById(R.id.fnew);
	        holder.size = (TextView)vi.findViewById(R.id.fsize);
	        holder.progress = (MaterialProgressBar)vi.findViewById(R.id.progind);
	        				        
	        if(holder.size == null)
	        	holder.position = (TextView)vi.findViewById(R.id.fpossize);
	        else
	        	holder.position = (TextView)vi.findViewById(R.id.fpos);
     
	        if(holder.checkBox != null)
	        {
		    	// 0x80 alpha gives the checkbox a half-transparent white backing so that it stands
		    	// out over the thumbnail.
		    	holder.checkBox.setBackgroundColor(0x80ffffff);				        	

		        holder.checkBox.setOnClickListener(
					new View.OnClickListener() 
					{
						@Override
						public void onClick(View v)
						{
							CheckBox cb = (CheckBox)v;
							int position = (Integer)cb.getTag();
							
							if(listener!=null && cb!=null)
								listener.setItemChecked(position, cb.isChecked());
						}
					});	        	
	        }
	        
	        vi.setTag(holder);
        }
        else
            holder = (ViewHolder)vi.getTag();
            
	        if(holder.checkBox != null)
	        {
	        	holder.checkBox.setTag(Integer.valueOf(position));
	        	holder.checkBox.setVisibility(listener.isSelectionMode() ? View.VISIBLE : View.GONE);
	        	holder.checkBox.setChecked(listener.isItemChecked(position));
	        	holder.checkBox.setEnabled(listener.isItemEnabled(position));
	        }        
              
        if(position >= 0 && position < listener.getCount())        
        {
			MediaItem mi = (MediaItem)listener.getItem(position);
			
			long duration = mi.getDuration();
			long position_ = mi.getPosition();
			
			holder.title.setTextColor(selectedId>0 && selectedId==mi.getId() ? selectedColor : normalColor);
			holder.title.setText(mi.getDisplayName());				

			if(holder.newBadge != null)
			{
				long cdate = System.currentTimeMillis();
				long fdate = mi.getDateAdded();
								
				long lmdays = ((((cdate / 1000) - fdate) / 60) / 60) / 24;
			
				holder.newBadge.setVisibility((!mi.isMarked() && lmdays < 5) ? View.VISIBLE : View.GONE);
			}
			
			if(holder.progress != null)
			{
				// Percentage watched; 0 when the duration is unknown.
				holder.progress.setProgress(duration > 0 ? (int)(((float)position_ / (float)duration) * 100F) : 0);
			}

			String smb = mi.getFormatInfo();	
			
			holder.size.setText(smb);

			if(mi.isDirectory())
			{	
				// Rank 5 folders show the back icon, and both are framed at the full cell size
				// without a loader task.
				if(cellWidth!=0 && cellHeight!=0)
					holder.icon.setImageBitmap(BitmapUtils.createFramedBitmap(cellWidth, cellHeight, mi.getRank()==5 ? BitmapUtils.backIcon : BitmapUtils.folderIcon, false, !ThemeConfig.lightTheme));									
			}
			else			
				bindThumbnail(holder.icon, mi, position);
        }
		return vi;
	}
	
	/**
	 * Runs on the loader task's thread and dispatches by mode. Mode 4 uses the framed grid loader
	 * on the light theme and the bordered one otherwise. Mode 3 uses loadCoverBitmap, and all
	 * other modes use loadListBitmap. isCachedPtr is a one-element array the loaders use as an
	 * output flag.
	 */
	Bitmap loadBitmap(MediaItem mi, boolean[] isCachedPtr)
	{
		if(viewMode == 4)
			return ThemeConfig.lightTheme ? loadGridBitmap(mi) : loadGridBitmapFallback(mi);
		else
			return viewMode == 3 ? loadCoverBitmap(mi, isCachedPtr) : loadListBitmap(mi, isCachedPtr); 
	}

	/**
	 * Returns the icon or thumbnail for modes 0 to 3 and returns null when there is nothing to
	 * show. Folders get icons sized for the mode. For files, only modes 1 to 3 look for a cached
	 * thumbnail under the thumbnail key, and otherwise they fall back to a type icon chosen by
	 * extension.
	 */
	Bitmap loadListBitmap(MediaItem mi, boolean[] isCachedPtr)
	{
		File thmb = null;

		if(mi.isDirectory())
		{	
			if(viewMode>1)
			{
				if(cellWidth!=0 && cellHeight!=0)
				{					
					if(viewMode<3)
						return BitmapUtils.fitToScreen(BitmapUtils.folderIcon, false, ThemeConfig.lightTheme);
					else			
						return BitmapUtils.fitToSize(BitmapUtils.folderIcon, coverWidth, coverHeight, false);
				}		
			}
			else if(viewMode>0)
				return BitmapUtils.fitWithBorder(mi.getRank()==5 ? BitmapUtils.backIcon : BitmapUtils.folderIcon);

			// Reached for folders in mode 0, or in modes 2 and 3 before the cell size is set.
			return null;
		}
		else
		{
			
			if(viewMode<=1)
			{				
				String fileExt =  BSPMisc.getFileExtension(mi.getName());
				
				String fileName =  mi.getName();	
				if(fileName==null) return null;
												
				if(viewMode==1)
				{
					// Cached thumbnail path is keyed by getThumbnailKey, not the file name.
					thmb = new File(BSPMisc.getCachePath() + "/icache_" + mi.getThumbnailKey() + ".jpg");			
				}
			
				if(viewMode==1 && thmb != null && thmb.exists())
				{
					isCachedPtr[0] = ThemeConfig.lightTheme;
					
					// A cached JPEG is decoded and framed at the item size. The last argument asks
					// for the dark-theme variant.
					return BitmapUtils.decodeFramedScaled(thmb.getAbsolutePath(), BitmapUtils.itemWidth, BitmapUtils.itemHeight, false, !ThemeConfig.lightTheme);
				}
				else if(fileExt.length() == 0)
					return BitmapUtils.fitWithBorder(BitmapUtils.unknownIcon);
				else if(BSPMisc.videoExtensions.contains(fileExt))
					return BitmapUtils.fitWithBorder(BitmapUtils.videoIcon);
				else if(BSPMisc.audioExtensions.contains(fileExt))
					return BitmapUtils.fitWithBorder(BitmapUtils.audioIcon);
				else if("srt,sub,ass,ssa,sub,txt".contains(fileExt))
					return BitmapUtils.fitWithBorder(BitmapUtils.subtitleIcon);
				else
					return BitmapUtils.fitWithBorder(BitmapUtils.unknownIcon);									
			}
			else
			{
				// Modes 2 and 3 need the cell size, so they return null until updateLayout has run
				// with real dimensions.
				if(cellWidth==0 || cellHeight==0)
					return null;
				
				String fileName =  mi.getName();
				
				if(fileName==null) return null;
												
				thmb = new File(BSPMisc.getCachePath() + "/icache_" + mi.getThumbnailKey() + ".jpg");			
				
				if(thmb != null && thmb.exists())
				{
					isCachedPtr[0] = ThemeConfig.lightTheme;
					
					// Mode 2 frames the thumbnail at the cell size, and mode 3 at the cover size.
					// Only mode 3 asks for the light-theme variant.
					if(viewMode<3)
						return BitmapUtils.decodeFramedScaled(thmb.getAbsolutePath(), cellWidth, cellHeight, fileName.startsWith("smb://"), false);		
					else
						return BitmapUtils.decodeFramedScaled(thmb.getAbsolutePath(), coverWidth, coverHeight, fileName.startsWith("smb://"), ThemeConfig.lightTheme);							
				}
				else
				{
					boolean isSmb = (fileName.startsWith("smb://"));							
					
					String fileExt =  BSPMisc.getFileExtension(mi.getName());
						
					if(fileExt.length() == 0)
					{
						// Built once per adapter and then returned for every file of this kind, so
						// all of them share one Bitmap until release().
						if(fileIcon==null)
							fileIcon = viewMode<3 ? BitmapUtils.fitToScreen(BitmapUtils.unknownIcon, isSmb, ThemeConfig.lightTheme) : BitmapUtils.fitToSize(BitmapUtils.unknownIcon, coverWidth, coverHeight, isSmb);
						
						return fileIcon;
					}
					else if(BSPMisc.videoExtensions.contains(fileExt))
					{
						if(videoIcon==null)
							videoIcon = viewMode<3 ? BitmapUtils.fitToScreen(BitmapUtils.videoIcon, isSmb, ThemeConfig.lightTheme) : BitmapUtils.fitToSize(BitmapUtils.videoIcon, coverWidth, coverHeight, isSmb);
						
						return videoIcon;
					}
					else if(BSPMisc.audioExtensions.contains(fileExt))
					{
						if(audioIcon==null)
							audioIcon = viewMode<3 ? BitmapUtils.fitToScreen(BitmapUtils.audioIcon, isSmb, ThemeConfig.lightTheme) : BitmapUtils.fitToSize(BitmapUtils.audioIcon, coverWidth, coverHeight, isSmb);
						
						return audioIcon;
					}
					else if("srt,sub,ass,ssa,sub,txt".contains(fileExt))
					{
						if(subtitleIcon==null)
							subtitleIcon = viewMode<3 ? BitmapUtils.fitToScreen(BitmapUtils.subtitleIcon, isSmb, ThemeConfig.lightTheme) : BitmapUtils.fitToSize(BitmapUtils.subtitleIcon, coverWidth, coverHeight, isSmb);
						
						return subtitleIcon;
					}
					else
					{
						if(fileIcon==null)
							fileIcon = viewMode<3 ? BitmapUtils.fitToScreen(BitmapUtils.unknownIcon, isSmb, ThemeConfig.lightTheme) : BitmapUtils.fitToSize(BitmapUtils.unknownIcon, coverWidth, coverHeight, isSmb);
						
						return fileIcon;						
					}					
				}
			}
		}	
	}
	
	/**
	 * Mode 3 loader. Folders return null because getView draws them directly. Files use the cached
	 * thumbnail at cover size, or otherwise a per-type icon. On the light theme that icon is a
	 * filled frame at cover size, and on the dark theme it is centred at cell size.
	 */
	Bitmap loadCoverBitmap(MediaItem mi, boolean[] isCachedPtr)
	{
			if(mi.isDirectory())
				return null;
		
			
			File thmb = null;
			
			// The cell size is checked here even on the light-theme path, which only uses the
			// cover size.
			if(cellWidth==0 || cellHeight==0)
				return null;
				
			String fileName =  mi.getName();
			
			if(fileName==null) return null;
														
			boolean isSmb = fileName.startsWith("smb://");
			thmb = new File(BSPMisc.getCachePath() + "/icache_" + mi.getThumbnailKey() + ".jpg");			
				
			if(thmb != null && thmb.exists())
			{
				isCachedPtr[0] = ThemeConfig.lightTheme;
				return BitmapUtils.decodeFramedScaled(thmb.getAbsolutePath(), coverWidth, coverHeight, fileName.startsWith("smb://"), !ThemeConfig.lightTheme);														
			}
			else if(ThemeConfig.lightTheme)
			{
				String fileExt =  BSPMisc.getFileExtension(mi.getName());
					
				if(fileExt.length() == 0)
				{
					if(fileIcon==null)
						fileIcon = BitmapUtils.createFilledFrame(BitmapUtils.folderIcon, coverWidth, coverHeight, isSmb);										
					
					return fileIcon;
				}
				else if(BSPMisc.videoExtensions.contains(fileExt))
				{
					if(videoIcon==null)
						videoIcon =  BitmapUtils.createFilledFrame(BitmapUtils.videoIcon, coverWidth, coverHeight, isSmb);										
					
					return videoIcon;
				}
				else if(BSPMisc.audioExtensions.contains(fileExt))
				{
					if(audioIcon==null)
						audioIcon =  BitmapUtils.createFilledFrame(BitmapUtils.audioIcon, coverWidth, coverHeight, isSmb);										
					
					return audioIcon;
				}
				else if("srt,sub,ass,ssa,sub,txt".contains(fileExt))
				{
					if(subtitleIcon==null)
						subtitleIcon =  BitmapUtils.createFilledFrame(BitmapUtils.subtitleIcon, coverWidth, coverHeight, isSmb);										
					
					return subtitleIcon;
				}
				else
				{
					if(fileIcon==null)
						fileIcon =  BitmapUtils.createFilledFrame(BitmapUtils.unknownIcon, coverWidth, coverHeight, isSmb);													
					
					return fileIcon;						
				}
			}
			else
			{						
				String fileExt =  BSPMisc.getFileExtension(mi.getName());
					
				if(fileExt.length() == 0)
				{
					if(fileIcon==null)
						fileIcon = BitmapUtils.createCenteredBitmap(cellWidth, cellHeight, BitmapUtils.folderIcon, isSmb);									
						
					return fileIcon;
				}
				else if(BSPMisc.videoExtensions.contains(fileExt))
				{
					if(videoIcon==null)
						videoIcon = BitmapUtils.createCenteredBitmap(cellWidth, cellHeight, BitmapUtils.videoIcon, isSmb);									
						
					return videoIcon;
				}
				else if(BSPMisc.audioExtensions.contains(fileExt))
				{
					if(audioIcon==null)
						audioIcon = BitmapUtils.createCenteredBitmap(cellWidth, cellHeight, BitmapUtils.audioIcon, isSmb);									
						
					return audioIcon;
				}
				else if("srt,sub,ass,ssa,sub,txt".contains(fileExt))
				{
					if(subtitleIcon==null)
						subtitleIcon =  BitmapUtils.createCenteredBitmap(cellWidth, cellHeight, BitmapUtils.subtitleIcon, isSmb);									
						
					return subtitleIcon;
				}
				else
				{
					if(fileIcon==null)
						fileIcon = BitmapUtils.createCenteredBitmap(cellWidth, cellHeight, BitmapUtils.unknownIcon, isSmb);									
						
					return fileIcon;						
				}
			}
	}
	
	/**
	 * Mode 4 loader for the light theme. Folders and fallback icons are framed at the cell size,
	 * and a cached thumbnail is decoded framed on the light theme or bordered otherwise. The
	 * per-type icons are cached in the same fields as the other loaders use.
	 */
	Bitmap loadGridBitmap(MediaItem mi)
	{
		if(mi.isDirectory())
		{	
			if(cellWidth!=0 && cellHeight!=0)
				return BitmapUtils.createFramedBitmap(cellWidth, cellHeight, mi.getRank()==5 ? BitmapUtils.backIcon : BitmapUtils.folderIcon, false, !ThemeConfig.lightTheme);
			
			return null;
		}
		else
		{
			
			// A zero or negative cell size means updateLayout has not yet run for this screen.
			if(cellWidth<=0 || cellHeight<=0)
				return null;
				
			String fileName =  mi.getName();
			
			if(fileName==null) return null;
										
			boolean isSmb = (fileName.startsWith("smb://"));						
															
			File thmb = new File(BSPMisc.getCachePath() + "/icache_" + mi.getThumbnailKey() + ".jpg");			
			
			if(thmb != null && thmb.exists())
				return ThemeConfig.lightTheme ? BitmapUtils.decodeFramedScaled(thmb.getAbsolutePath(), cellWidth, cellHeight, fileName.startsWith("smb://"), !ThemeConfig.lightTheme) : BitmapUtils.decodeBorderedScaled(thmb.getAbsolutePath(), cellWidth, cellHeight, fileName.startsWith("smb://"));
			else
			{
				String fileExt =  BSPMisc.getFileExtension(mi.getName());
					
				if(fileExt.length() == 0)
				{
					if(fileIcon==null)
						fileIcon = BitmapUtils.createFramedBitmap(cellWidth, cellHeight, BitmapUtils.unknownIcon, isSmb, !ThemeConfig.lightTheme);
					
					return fileIcon;
				}
				else if(BSPMisc.videoExtensions.contains(fileExt))
				{
					if(videoIcon==null)
						videoIcon = BitmapUtils.createFramedBitmap(cellWidth, cellHeight, BitmapUtils.videoIcon, isSmb, !ThemeConfig.lightTheme);
					
					return videoIcon;
				}
				else if(BSPMisc.audioExtensions.contains(fileExt))
				{
					if(audioIcon==null)
						audioIcon = BitmapUtils.createFramedBitmap(cellWidth, cellHeight, BitmapUtils.audioIcon, isSmb, !ThemeConfig.lightTheme);
					
					return audioIcon;
				}
				else if("srt,sub,ass,ssa,sub,txt".contains(fileExt))
				{
					if(subtitleIcon==null)
						subtitleIcon = BitmapUtils.createFramedBitmap(cellWidth, cellHeight, BitmapUtils.subtitleIcon, isSmb, !ThemeConfig.lightTheme);
					
					return subtitleIcon;
				}
				else
				{
					if(fileIcon==null)
						fileIcon = BitmapUtils.createFramedBitmap(cellWidth, cellHeight, BitmapUtils.unknownIcon, isSmb, !ThemeConfig.lightTheme);													
					
					return fileIcon;						
				}						
			}
		}
	}
	
	/**
	 * Mode 4 loader for the dark theme. It follows the same steps as loadGridBitmap but uses
	 * bordered bitmaps for both cached thumbnails and type icons.
	 */
	Bitmap loadGridBitmapFallback(MediaItem mi)
	{
		if(mi.isDirectory())
		{	
			if(cellWidth!=0 && cellHeight!=0)				
				return BitmapUtils.createFramedBitmap(cellWidth, cellHeight, mi.getRank()==5 ? BitmapUtils.backIcon : BitmapUtils.folderIcon, false, !ThemeConfig.lightTheme);
			
			return null;
		}
		else
		{
			
			if(cellWidth<=0 || cellHeight<=0)
				return null;
				
			String fileName =  mi.getName();
			
			if(fileName==null) return null;
										
			boolean isSmb = (fileName.startsWith("smb://"));						
															
			File thmb = new File(BSPMisc.getCachePath() + "/icache_" + mi.getThumbnailKey() + ".jpg");			
			
			if(thmb != null && thmb.exists())
				return BitmapUtils.decodeBorderedScaled(thmb.getAbsolutePath(), cellWidth, cellHeight, fileName.startsWith("smb://"));
			else
			{
				String fileExt =  BSPMisc.getFileExtension(mi.getName());
					
				if(fileExt.length() == 0)
				{
					if(fileIcon==null)
						fileIcon = BitmapUtils.createBorderedBitmap(cellWidth, cellHeight, BitmapUtils.unknownIcon, isSmb);
					
					return fileIcon;
				}
				else if(BSPMisc.videoExtensions.contains(fileExt))
				{
					if(videoIcon==null)
						videoIcon = BitmapUtils.createBorderedBitmap(cellWidth, cellHeight, BitmapUtils.videoIcon, isSmb);
					
					return videoIcon;
				}
				else if(BSPMisc.audioExtensions.contains(fileExt))
				{
					if(audioIcon==null)
						audioIcon = BitmapUtils.createBorderedBitmap(cellWidth, cellHeight, BitmapUtils.audioIcon, isSmb);
					
					return audioIcon;
				}
				else if("srt,sub,ass,ssa,sub,txt".contains(fileExt))
				{
					if(subtitleIcon==null)
						subtitleIcon = BitmapUtils.createBorderedBitmap(cellWidth, cellHeight, BitmapUtils.subtitleIcon, isSmb);
					
					return subtitleIcon;
				}
				else
				{
					if(fileIcon==null)
						fileIcon = BitmapUtils.createBorderedBitmap(cellWidth, cellHeight, BitmapUtils.unknownIcon, isSmb);													
					
					return fileIcon;						
				}						
			}
		}
	}	
		
	// Asynchronous thumbnail loading
	
	void bindThumbnail(ImageView imageView, MediaItem mi, int configuration)
	{
		if(cancelPotentialLoad(mi, imageView))
		{
			ThumbnailLoaderTask task = new ThumbnailLoaderTask(imageView);
			task.item = mi;
			AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), loadingBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			
			task.execute(mi);
		}
	}	
		
	private Resources resources ;
	private int selectedColor;
	private int normalColor;
	
	/**
	 * Cross-fades from transparent to the thumbnail over 200 ms, with the placeholder drawn as the
	 * view background so it shows through while the image fades in. Without animation the drawable
	 * is set at once.
	 */
	@SuppressWarnings("deprecation")
	private void setImageWithFade(ImageView view, Drawable d)
	{
        if(animateImages)
        {
            TransitionDrawable td = new TransitionDrawable(new Drawable[] {new ColorDrawable(context.getResources().getColor(android.R.color.transparent)),
            															   d});
            
            view.setBackgroundDrawable(new BitmapDrawable(resources, loadingBitmap));

            view.setImageDrawable(td);
            td.startTransition(200);            
        }
        else
        	view.setImageDrawable(d);
	}
	
	/**
	 * Returns true when the view has no pending task or a task for a different item; that task is
	 * cancelled with interruption allowed. It returns false when the same item is already loading,
	 * and items are compared by identity.
	 */
	public static boolean cancelPotentialLoad(MediaItem mi, ImageView imageView)
	{
	    ThumbnailLoaderTask loaderTask = getLoaderTask(imageView);

	    if (loaderTask != null)
	    {
	        if (loaderTask.item != mi)
	            loaderTask.cancel(true);	        
	        else
	            return false;	        
	    }

	    return true;
	}
	
	/**
	 * A task is found only while the view still shows its AsyncDrawable. Once the thumbnail or a
	 * folder icon replaces it, this returns null.
	 */
	private static ThumbnailLoaderTask getLoaderTask(ImageView imageView)
	{
	    if (imageView != null)
	    {
	        Drawable drawable = imageView.getDrawable();
	        
	        if (drawable instanceof AsyncDrawable)
	        {
	            AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;
	            return asyncDrawable.getTask();
	        }
	    }

	    return null;
	}
	
	/**
	 * Placeholder drawable that remembers which task is loading into its view. The task is held
	 * through a weak reference, so the drawable alone does not keep a task reachable.
	 */
	static class AsyncDrawable extends BitmapDrawable
	{
	    private final WeakReference<ThumbnailLoaderTask> taskRef;

	    public AsyncDrawable(Resources res, Bitmap bitmap, ThumbnailLoaderTask loaderTask)
	    {
	        super(res, bitmap);	        

	        taskRef = new WeakReference<ThumbnailLoaderTask>(loaderTask);
	    }

	    public ThumbnailLoaderTask getTask()
	    {
	        return taskRef.get();
	    }
	}
	
	/**
	 * Loads one item's thumbnail for one ImageView. The item is compared by cancelPotentialLoad,
	 * and the view is held weakly and only written while it still points back to this task.
	 */
	private class ThumbnailLoaderTask extends AsyncLoadTask
	{
	    private MediaItem item;
	    private final WeakReference<ImageView> imageViewRef;

		@Override
		protected Object doInBackground(Object... arg0)
		{
			// arg0[0] is the MediaItem passed to execute by bindThumbnail.
			return decodeThumbnail(arg0);
		}
		
		@Override
	    protected void onPostExecute(Object bitmap)
	    {
	    	showThumbnail((Drawable)bitmap);
	    }
		
		@Override
		protected void onCancelled(Object bitmap)
		{
			notifyCancelled((Drawable)bitmap);
		}

	    public ThumbnailLoaderTask(ImageView imageView)
	    {
	        imageViewRef = new WeakReference<ImageView>(imageView);
	    }
	    
	    protected Drawable decodeThumbnail(Object... position)
	    {
			Drawable thumbnail = null;
			
			// Wait here if work is paused and the task is not cancelled
			synchronized (lock)
			{
				// The condition is tested again after each wake, because notifyAll wakes every
				// waiting task and an interrupt from cancel is swallowed here; a cancelled task
				// leaves the loop.
				while (paused && !isCancelled())
				{
					try
					{
						lock.wait();
					} 
					catch (InterruptedException e) {}
				}
			}
			
			boolean isCached[] = {false};
		
			Bitmap bmp = null;
		    
			// No decoding happens if the task was cancelled, if its view now belongs to another
			// task, or if the adapter was released.
			if(!isCancelled() && getAttachedView() != null && !released)
		    	bmp = loadBitmap((MediaItem)position[0], isCached);
			
			if(bmp != null && !released)
		    {
				// Whether a cached thumbnail counts as cached follows the light-theme flag set by
				// the loaders; those and the platform-specific case get a plain BitmapDrawable,
				// others a BitmapDrawableHolder.
				if(isCached[0])
				{					
					thumbnail = new BitmapDrawable(resources, bmp);
		    	}
				else
				{							
					if(BSPMisc.useBitmapDrawable())
						thumbnail = new BitmapDrawable(resources, bmp);
					else
						thumbnail = new BitmapDrawableHolder(resources, bmp);
				}			    	
		    }
			else if(released && bmp!=null && !isSharedIcon(bmp))
				bmp.recycle();
				
			return thumbnail;
	    }

	    /**
	     * Runs with the task's result. A cancelled task, a released adapter or a view rebound to
	     * another item all lead to the result being dropped, so a reused row never shows another
	     * item's thumbnail.
	     */
	    protected void showThumbnail(Drawable thumbnail)
	    {
	    	if(isCancelled())
	    		thumbnail = null;
	    	
	    	if(released)
	    		thumbnail = null;
	    	
	    	ImageView imageView = getAttachedView();
	    	
	        if (thumbnail != null && imageView != null)
	        	setImageWithFade(imageView, thumbnail);	   
	    }
	    
		/**
		 * Runs the base cancellation handling, then wakes every task waiting on lock so that each
		 * rechecks paused and its own cancellation.
		 */
		protected void notifyCancelled(Drawable bitmap)
		{
			super.onCancelled(bitmap);
			
	    	synchronized (lock)
			{
				// Continue processing paused Queue tasks
	    		lock.notifyAll();
			}
		}
	    
	    /**
	     * Returns the view only while it is still reachable and its current AsyncDrawable points
	     * at this task; otherwise it returns null.
	     */
	    private ImageView getAttachedView()
	    {
	    	ImageView imageView = imageViewRef.get();
	        ThumbnailLoaderTask loaderTask = getLoaderTask(imageView);

	        if (this == loaderTask) 
	            return imageView;	        

	        return null;
	    }
	}
	
	/**
	 * Views found once at inflation and reused on every bind. size, checkBox and newBadge are null
	 * when a layout lacks them, and progress is set only for grid cells. position points at fpos
	 * or fpossize depending on the layout.
	 */
	class ViewHolder	
	{        
	    TextView title;
	    TextView size;
	    TextView position;
	    ImageView icon;
	    CheckBox checkBox;    
	    TextView newBadge;
	    MaterialProgressBar progress;
	};	
}
