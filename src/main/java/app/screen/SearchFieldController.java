package app.screen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.OptionListView;

import app.attachment.AppUtils;

import res.ColorRes;
import res.DimenRes;
import res.IdRes;
import res.LayoutRes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SearchFieldController extends BaseScreen {
	private LinearLayout optionContainer;
	private ListView optionList;
	
	protected FormFieldView searchField;
	
	protected ArrayList<JSONObject> options = new ArrayList<>();
	
	protected JSONObject selectedOption;
	
	public ArrayAdapter adapter;
	
	/**
	 * Ensures that vertical offsets are only measured when something changes.
	 */
	private int lastHeight;
	
	/**
	 * Records the scroll position at layout so that <code>onLayoutChange</code>
	 * can be ignored while nothing has changed.
	 */
	private int lastScrollY;
	
	/**
	 * True while the option list is animating out.
	 */
	private boolean animating;
	
	/**
	 * Hides the views below the search field and sizes the option list
	 * whenever the layout changes.
	 */
	private View.OnLayoutChangeListener layoutChangeListener = 
			new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View view, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, 
				int oldBottom) {
			// Skips work unless the height or the scroll position changed, since this reacts to
			// its own scrolling and resizing.
			if (lastHeight == view.getHeight() && lastScrollY == scrollView.getScrollY()) {
				return;
			}
			lastHeight = view.getHeight();
			lastScrollY = scrollView.getScrollY();
			
			// Every sibling below the search field except the option list is hidden while the list
			// is shown.
			final int start = optionContainer.indexOfChild(searchField) + 1;
			int i;
			for (i = start; i < optionContainer.getChildCount(); i++) {
				final View subview = optionContainer.getChildAt(i);
				
				if (subview instanceof OptionListView) {
					continue;
				}
				
				
				subview.setVisibility(View.GONE);
			}
			
			// Posted so that sizing runs after the current layout pass finishes.
			activity.getMainView().post(() -> adjustOptionList());
			
			scrollView.lockScroll();
			optionList.setAlpha(1f);
			
		}
	
		/**
		 * Scrolls the search field to the top and lets the option list fill
		 * the space below it.
		 */
		private void adjustOptionList() {
			// Places the search field at the top of the visible area.
			scrollView.scrollTo(0, measureOffsetAbove());
			
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
					optionList.getLayoutParams();
			layoutParams.height = measureOptionListHeight();
			optionList.setLayoutParams(layoutParams);
				
		}
	};
	
	
	
	private void attachSearchField(FormFieldView field) {
		if (field.getEditText() != null) {
			field.getEditText().addTextChangedListener(textWatcher);
		}
		setEditActionListener(field);
		
		field.setOnDeactivatedListener(() -> onFieldDeactivated());
		
	}
	
	/**
	 * Measures the vertical offset of the search field within the container.
	 * @return Number of pixels above the search field.
	 */
	private int measureOffsetAbove() {
		int found = optionContainer.indexOfChild(searchField);
		// -1 means that the search field is not in the container.
		if (found == -1) {
			return 0;
		}
		
		int offsetY = 0;
		int i;
		// Walks from the search field up to the first child. The field adds only its top margin;
		// each view above adds its height and both margins.
		for (i = found; i >= 0; i--) {
			View aboveField = optionContainer.getChildAt(i);
			
			// Children without margin params, and the option list, are left out of the offset.
			if (aboveField == null || !(aboveField.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
				continue;
			}
			
			if (aboveField instanceof OptionListView) {
				continue;
			}
			
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
					aboveField.getLayoutParams();
			
			offsetY += i == found? params.topMargin: 
					aboveField.getMeasuredHeight() + 
					params.bottomMargin + 
					params.topMargin;
		}
		
		return offsetY;
	}
	
	private int measureOptionListHeight() {
		int[] screenLocation = new int[2];
		searchField.getLocationOnScreen(screenLocation);
		// The list fills from the bottom of the field to the bottom of bottomAnchor. Example:
		// field ends at 300 and anchor spans 900 to 1000, giving a height of 700.
		int anchorY = screenLocation[1] + searchField.getHeight();
		bottomAnchor.getLocationOnScreen(screenLocation);
		int keyboardY = screenLocation[1];
		int listHeight = keyboardY + bottomAnchor.getHeight() - anchorY;
		return listHeight;
	}
	
	/**
	 * Allows selecting an option using the keyboard.
	 */
	private boolean onOptionKey(View view, int keyCode, KeyEvent event) {
		// Only unmodified Space and Enter select; both key-down and key-up are consumed, but only
		// key-up selects.
		if (!event.hasNoModifiers()) {
			return false;
		}
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_ENTER:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				AppUtils.dismissKeyboard(activity);
				selectOption(optionList.getSelectedItemPosition());
			}
			return true;
		default: return false;
		}
	}
	/**
	 * Animates the option list out and shows the views below the search
	 * field again.
	 */
	protected void showResults() {
		// Clearing lastHeight makes the next layout change measure again.
		lastHeight = 0;
		
		// A second call while the list is still fading out is ignored.
		if (animating) {
			return;
		}
		
		hideKeyboard();
		
		scrollView.unlockScroll();
		
		int offsetY = 0;
		int i;
		
		// Sum of the heights of the views above the field, minus the configured offset, is where
		// the scroll animation starts.
		for (i = 0; i < optionContainer.indexOfChild(searchField); i++) {
			offsetY += optionContainer.getChildAt(i).getHeight();
		}
		
		
		searchField.setEditTextActionListener(null);
		searchField.requestFocus();
		setEditActionListener(searchField);
		
		final int start = optionContainer.indexOfChild(searchField) + 1;
		for (i = start; i < optionContainer.getChildCount(); i++) {
			final View subview = optionContainer.getChildAt(i);
			if (subview == null) {
                continue;
            }
			
			
			if (!(subview instanceof OptionListView)) {
				subview.setVisibility(View.VISIBLE);
			}
		}
		final float VERY_CLOSE_IN = 100f;
		offsetY -= activity.getDimensionPx(DimenRes.searchFieldOffset);
		
		// value goes from 100 to 0, so scrolling goes from offsetY to 0. Example: offsetY 400
		// gives 4 pixels per step, scroll 200 at value 50.
		final float alphaStep = offsetY / VERY_CLOSE_IN;
				
		ValueAnimator animator = ValueAnimator.ofFloat(VERY_CLOSE_IN, 0f);
		animator.setDuration(250L);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator updated) {
				float value = (Float) updated.getAnimatedValue();
				scrollView.scrollTo(0, Math.round(value * alphaStep));
				optionList.setAlpha(value / VERY_CLOSE_IN);
				int i;
				for (i = optionContainer.indexOfChild(optionList) + 1; i < 
						optionContainer.getChildCount(); i++) {
					// Views after the option list fade in while the list fades out.
					optionContainer.getChildAt(i).setAlpha(1f - value / VERY_CLOSE_IN);
				}
			}
			
		});
		animator.start();
		// Set after start; onAnimationEnd clears it and hides the list.
		animating = true;
		
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				animating = false;
				optionList.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
				
		});
	}
	
	public void selectOption(int index) {
		setFieldText(getOptionText(index));
		hideKeyboard();
		// Throws if index is outside options.
		selectedOption = options.get(index);
		showResults();
		
	}
	
	private void showOptionList() {
		optionList.setVisibility(View.VISIBLE);
		scrollView.addOnLayoutChangeListener(layoutChangeListener);
		// Announces the shown list to accessibility users.
		optionList.announceForAccessibility(GardafenSdk.localizer.localize("Results shown. " +
				"Type to filter by text. " +
				"Swipe right to select option.")
				);
	}
	
	protected void setDecoratedText(SpannableStringBuilder builder) {
		if (searchField == null || searchField.getEditText() == null) {
			return;
		}
		// The watcher is detached during the programmatic change so it does not reopen the list or
		// clear selectedOption.
		searchField.getEditText().removeTextChangedListener(textWatcher);
		searchField.setDecoratedText(builder);
		searchField.getEditText().addTextChangedListener(textWatcher);
				
	}
	
	protected void setFieldText(String text) {
		if (searchField == null || searchField.getEditText() == null) {
			return;
		}
		searchField.getEditText().removeTextChangedListener(textWatcher);
		searchField.setTextValue(text);
		searchField.getEditText().addTextChangedListener(textWatcher);
				
	}
	
	/**
	 * Should be overridden by subclasses according to the semantics of the option.
	 * @param index int - index of the option in the options list.
	 * @return String - the string representation of the option.
	 */
	public String getOptionText(int index) {
		// Subclasses that show options must override this method.
		throw null;
	}
	
	@Override
	public void bindScreen(Screen swoop) {
		super.bindScreen(swoop);
		adapter = new OptionAdapter(activity, LayoutRes.optionRow, options);
		// Only the first field with the option search param and a FormFieldView becomes the search
		// field.
		for (FormField field: swoop.fields) {
			if (!field.params.contains("TDFieldOptionSearch")) {
                continue;
            }
			
			if (!(field.view instanceof FormFieldView)) {
                continue;
            }
			
			searchField = (FormFieldView) field.view;
			break;
			
		}
		// Without a search field no option list is created, and later calls that use optionList
		// would fail.
		if (searchField == null) {
            return;
        }
		
		optionContainer = (LinearLayout) scrollView.findViewById(IdRes.fieldsContainer);
		
		attachSearchField(searchField);
		createOptionList();
		
	}
	
	protected void hideKeyboard() {
		if (optionList.isInTouchMode()) {
			searchField.resetStatus();
		}
	}
	
	private void createOptionList() {
		optionList = new OptionListView(activity);
		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				0);
		
		int offset = activity.getDimensionPx(DimenRes.optionListMargin);
		int overlap = activity.getDimensionPx(DimenRes.optionListOverlap);
		
		
		// The negative top margin makes the list overlap the bottom of the search field.
		listParams.topMargin = -overlap;
		listParams.leftMargin = offset;
		listParams.rightMargin = offset;
		optionList.setLayoutParams(listParams);
		
		optionList.setAlpha(0f);
		optionList.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		optionList.setDividerHeight(0);
		optionList.setVisibility(View.GONE);
		optionList.setBackgroundColor(Color.WHITE);
		optionContainer.addView(optionList);
		optionList.setAdapter(adapter);
		
		
		optionList.setOnKeyListener((view, keyCode, event) -> onOptionKey(view, keyCode, event));
	}
	
	protected TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable edited) {
			if (!isOptionListVisible()) {
				activateSearchField(searchField);	
			}
			// Any typed change drops the earlier selection, so fillRequest sends no option params.
			selectedOption = null;
			onQueryChanged(edited.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	};
	
	/**
	 * Called whenever the search query changes. Subclasses may override it
	 * to filter the options.
	 * @param query String - the search query.
	 */
	public void onQueryChanged(String query) {
		// Subclasses that override this should call super so the layout listener is detached.
		scrollView.removeOnLayoutChangeListener(layoutChangeListener);
	}
	
	@Override
	public void fillRequest(ApiRequest request) {
		super.fillRequest(request);
		if (selectedOption != null) {
            request.addParams(selectedOption);
        }
	}

	/**
	 * Search fields show their default option; posted, so it runs once bindScreen has found the
	 * search field and the fields' text watchers are attached.
	 */
	@Override
	public void applyFieldDefaults(List<FormField> fields) {
		super.applyFieldDefaults(fields);
		for (FormField field : fields) {
			if (field.params.contains("TDFieldOptionSearch") && field.view instanceof FormFieldView) {
				handler.post(() -> selectSearchOption(field));
			}
		}
	}

	/**
	 * Shows the default of a search field: the option of its search_data whose value is the
	 * field's default value becomes the selected option (sent with the request) and its text is
	 * shown. Without a default or a matching option the field is left as it is.
	 */
	public void selectSearchOption(FormField field) {
		if (!(field.view instanceof FormFieldView)) {
			return;
		}
		Object value = getDefaultValue(field.name, screenData != null ? screenData.name : null);
		Object searchData = AppUtils.findFieldValue(field, "search_data");
		if (value == null || !(searchData instanceof org.json.JSONArray)) {
			return;
		}
		org.json.JSONArray data = (org.json.JSONArray) searchData;
		for (int i = 0; i < data.length(); i++) {
			JSONObject option = data.optJSONObject(i);
			if (option != null && !option.optString("value").isEmpty() && option.optString("value").equals(value.toString())) {
				selectedOption = new JSONObject(java.util.Collections.singletonMap(field.name, option.optString("value")));
				FormFieldView view = (FormFieldView) field.view;
				// The watcher is detached so showing the text does not open the option list.
				if (view.getEditText() != null) {
					view.getEditText().removeTextChangedListener(textWatcher);
				}
				view.setTextValue(option.optString("text"));
				if (view.getEditText() != null) {
					view.getEditText().addTextChangedListener(textWatcher);
				}
				return;
			}
		}
	}

	/**
	 * The value a field starts with: the flow's request value under the field's name (a choice
	 * made earlier in the flow), else the text the server gave the field on the named screen.
	 */
	public Object getDefaultValue(String fieldName, String screenName) {
		if (request != null && request.params.get(fieldName) != null) {
			return request.params.get(fieldName);
		}
		Screen source = screenName == null || (screenData != null && screenName.equals(screenData.name))
				? screenData : GardafenSdk.tracker.findScreen(screenName);
		FormField field = source != null ? FormField.getFieldByName(source.fields, fieldName) : null;
		return field != null && field.text != null && !field.text.isEmpty() ? field.text : null;
	}
	
	/**
	 * Attaches the option search behaviour to newly added search fields.
	 * @param fields List&lt;FormField&gt; - the added fields.
	 */
	@Override
	public void onFieldsAdded(List<FormField> fields) {
		super.onFieldsAdded(fields);						
				
		final Iterator i = fields.iterator();
		
		while (i.hasNext()) {
			final FormField field = (FormField) i.next();
			if (field.params.contains("TDFieldOptionSearch")
					&& field.view instanceof FormFieldView) {
				// Posted so the field view is attached before listeners are added.
				activity.getMainView().post(() -> attachFieldFromParams(field));
			}
		}
	}
	
	private boolean isOptionListVisible() {
		return optionList.getVisibility() == View.VISIBLE;
	}
	
	private void attachFieldFromParams(FormField field) {
		attachSearchField((FormFieldView) field.view);
	}
	
	/**
	 * Called when the search field is deactivated; closes the option list.
	 *
	 */
	@Override
	public void onFieldDeactivated() {
		scrollView.removeOnLayoutChangeListener(layoutChangeListener);
		showResults();
	}
	
	private void onSearchFieldDeactivated(FormFieldView field) {
		activateSearchField(field);
	}
	
	private void setEditActionListener(FormFieldView field) {
		field.setEditTextActionListener(() -> onSearchFieldDeactivated(field));
	}
	
	private void activateSearchField(FormFieldView field) {
		searchField = field;
		onQueryChanged("");
		// While the list is fading out, the query is reset but the list is not reopened.
		if (animating) {
            return;
        }
		
		activity.getMainView().post(() -> showOptionList());
	}
	
	private class OptionAdapter extends ArrayAdapter<JSONObject> {
		
		Context context;
		int layoutId;
		ArrayList<JSONObject> items;

	    public OptionAdapter(Context context, int layoutId, ArrayList<JSONObject> items) {
	       super(context, layoutId, items);

	       this.layoutId = layoutId;
	       this.context = context;
	       this.items = items;
	    }
	    
	    private void onOptionClicked(int index, View view) {
	    	AppUtils.dismissKeyboard(activity);
	    	selectOption(index);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View row = convertView;
	    	ViewHolder holder;

	        if (row == null) {
	            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
	            row = inflater.inflate(layoutId, parent, false);
	            
	            row.setFocusable(false);

	            holder = new ViewHolder();
	            holder.label = (TextView)row.findViewById(IdRes.optionText);
	            holder.label.setFocusable(false);

	            row.setTag(holder);
	        } else {
	            holder = (ViewHolder)row.getTag();
	        }
	        
	        String title = getOptionText(position);
	        holder.label.setText(title);
	        // pick the text color
                         
            if(title != null && title.matches(GardafenSdk.localizer.localize("Current Location")))
            	{
            		holder.label.setTextColor(SearchFieldController.this.activity.getResources().getColor(ColorRes.highlightColor));
            	} else {
            		holder.label.setTextColor(SearchFieldController.this.activity.getResources().getColor(ColorRes.textColor));
            	}
            
            // The click listener is set on every bind, so reused rows select their current
            // position.
            row.setOnClickListener(view -> onOptionClicked(position, view));


	        return row;
	    }

	    class ViewHolder {
	        TextView label;
	    }

	}
	
}
