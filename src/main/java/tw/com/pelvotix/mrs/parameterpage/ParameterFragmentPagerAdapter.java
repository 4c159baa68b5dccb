/*
 * Supplies the parameter pager with its pages and their titles, choosing between two page lists
 * with MRS.getCheckAttitude(). getCount, getItem and getPageTitle each read that flag on their own
 * call, so they agree only while the flag stays the same. With the flag set there are 11 pages,
 * otherwise 14, and the longer list adds ParameterFragment5, ParameterFragment6 and
 * ParameterFragment9.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;

public class ParameterFragmentPagerAdapter  extends FragmentPagerAdapter {
	/**
	 * Public and static, so shared by every adapter; it starts at 14 and each getCount call
	 * overwrites it with 11 or 14.
	 */
	public  static  int PAGE_COUNT = 14;
	/**
	 * Used only to look up title strings in getPageTitle.
	 */
	private Context mContext       = null;
	
	public ParameterFragmentPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}

	// pager 所有的 pages
	@Override
	public Fragment getItem(int page) {
		Fragment fragment = null;

		// FragmentPagerAdapter calls getItem only for a position that has no fragment in the
		// FragmentManager yet, so changing the flag later does not replace pages already created.
		if(MRS.getCheckAttitude())
		{
			switch(page)
			{
				case 0:
					fragment = new ParameterFragment0();
					break;
				case 1:
					fragment = new ParameterFragment1();
					break;
				case 2:
					fragment = new ParameterFragment2();
					break;
				case 3:
					fragment = new ParameterFragment7();
					break;
				case 4:
					fragment = new ParameterFragment4();
					break;
				case 5:
					fragment = new ParameterFragment8();
					break;
				case 6:
					fragment = new ParameterFragment10();
					break;
				case 7:
					fragment = new ParameterFragment11();
					break;
				case 8:
					fragment = new ParameterFragment15();
					break;
				case 9:
                    fragment = new ParameterFragment13();
                    break;
				// Any position from 10 up, and any negative one, lands here; position 10 is the
				// last of the 11 pages, ParameterFragment16.
				default:
                    fragment = new ParameterFragment16();
                    break;
			}
		}
		else
		{
			switch(page)
            {
             	case 0:	// 起始頁
             		fragment = new ParameterFragment0();
                    break;				
                case 1:
                	fragment = new ParameterFragment1();
                	break;
                case 2:
                	fragment = new ParameterFragment2();
                	break;
                case 3:
                	fragment = new ParameterFragment7();
                	break;
                case 4:
                	fragment = new ParameterFragment4();
                	break;
                case 5:
                	fragment = new ParameterFragment5();
                	break;
                case 6:
                	fragment = new ParameterFragment6();
                	break;
                case 7:
                	fragment = new ParameterFragment8();
                	break;
                case 8:
                	fragment = new ParameterFragment9();
                	break;
                case 9:
                	fragment = new ParameterFragment10();
                	break;
                case 10:
                	fragment = new ParameterFragment11();
                	break;
                case 11:
                    fragment = new ParameterFragment15();
                    break;
                case 12:
                	fragment = new ParameterFragment13();
                	break;
                // Position 13, the last of the 14 pages, gets ParameterFragment16 here, as do
                // out-of-range positions.
                default:
                    fragment = new ParameterFragment16();
                    break;
            }
		}
		
		// Never null, because both switches end in a default case.
		return fragment;
	}

	// 回傳頁數
	@Override
	public int getCount() {
		// Recomputed from the current flag on every call; the count must stay one past the last
		// position each getItem switch maps, 10 and 13.
		if(MRS.getCheckAttitude())
			PAGE_COUNT = 11;
		else
            PAGE_COUNT = 14;
        return PAGE_COUNT;
	}

	// 回傳頁面的標題
	@Override
	public CharSequence getPageTitle(int position) {
		// Unlike getItem there is no default case, so a position outside 0 to 10 (flag set) or 0
		// to 13 (flag clear) returns null.
		String PageTitle = null;
		
		if(MRS.getCheckAttitude())
		{
			switch(position)
			{
				case 0:	// 連線
					PageTitle = mContext.getString(R.string.ppf0_title);
					break;
	
				case 1:	// 模式
					PageTitle = mContext.getString(R.string.ppf1_title);
					break;
				
				case 2:	// Remote
					PageTitle = mContext.getString(R.string.ppf2_title);
					break;
				case 3:	// Vehicle
					PageTitle = mContext.getString(R.string.ppf7_title);
					break;
					
				case 4:	// Advanced
					PageTitle = mContext.getString(R.string.ppf4_title);
					break;
				// With the flag set, position 5 holds ParameterFragment8, so it takes ppf8_title;
				// titles must follow the same position order as getItem.
				case 5:	// Set
					PageTitle = mContext.getString(R.string.ppf8_title);
					break;
				case 6:	// 佈署
					PageTitle = mContext.getString(R.string.ppf10_set_title);
					break;
					
				case 7:	// 統計
					PageTitle = mContext.getString(R.string.ppf11_title);
					break;
				case 8:
                    PageTitle = mContext.getString(R.string.ppf15_title);
                    break;
                case 9:
                    PageTitle = mContext.getString(R.string.ppf13_title);
                    break;
                case 10:	// 幫助
                    PageTitle = mContext.getString(R.string.ppf16_title);
                    break;
			}
		}
		else
		{
			switch(position)
	        {
				case 0:	// 連線
					PageTitle = mContext.getString(R.string.ppf0_title);
					break;

				case 1:	// 模式
					PageTitle = mContext.getString(R.string.ppf1_title);
					break;
				
				case 2:	// Remote
					PageTitle = mContext.getString(R.string.ppf2_title);
					break;
				case 3:	// Vehicle
					PageTitle = mContext.getString(R.string.ppf7_title);
					break;
					
				case 4:	// Advanced
					PageTitle = mContext.getString(R.string.ppf4_title);
					break;
				case 5:	// C Set
					PageTitle = mContext.getString(R.string.ppf5_title);
					break;
				case 6:	// M Set
					PageTitle = mContext.getString(R.string.ppf6_title);
					break;
				case 7:	// D Set
					PageTitle = mContext.getString(R.string.ppf8_title);
					break;
				// ParameterFragment9 is at this position, and only in the longer list, so its
				// title appears only when the flag is clear.
				case 8:	// OSD
					PageTitle = mContext.getString(R.string.ppf9_title);
					break;
				case 9:	// 佈署
					PageTitle = mContext.getString(R.string.ppf10_set_title);
					break;
				case 10:	// 統計
					PageTitle = mContext.getString(R.string.ppf11_title);
					break;
                case 11:
                    PageTitle = mContext.getString(R.string.ppf15_title);
                    break;
                case 12: 
                    PageTitle = mContext.getString(R.string.ppf13_title);
                    break;
	            case 13:	// 幫助
	                PageTitle = mContext.getString(R.string.ppf16_title);
	                break;
	        }
		}
		
    	return PageTitle;
		
	}

}
