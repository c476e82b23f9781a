/*
 * Builds the library screen from the product model in three narrowing steps. The search text goes
 * to the model's filter, and the model's change reaches searchObserver. That marks unseen issues
 * and runs CategoryFilter, which reads getProducts and answers through setFilteredProducts. The
 * result goes to the adapter, whose ProductStateFilter applies the chosen state. A preview can
 * limit the list to one product until the user types or changes a spinner. EventBus events, taken
 * with sticky registration while the view exists, fill the category choices, scroll to or isolate
 * a product, clear badges and start purchases.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.billingkit.BillingProduct;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.interfaces.BookmarkListener;
import com.alvavex.svenbenny.serviceplus.events.CatalogueLoadedEvent;
import com.alvavex.svenbenny.whitelabelapplication.AppController;
import com.alvavex.svenbenny.whitelabelapplication.BillingController;
import com.alvavex.svenbenny.whitelabelapplication.CategoryFilter;
import com.alvavex.svenbenny.whitelabelapplication.ProductClickHandlers;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.ProductListModel;
import com.alvavex.svenbenny.whitelabelapplication.adapter.IssueListAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapter.ProductRepository;
import com.alvavex.svenbenny.whitelabelapplication.adapter.ProductStore;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.ligonier.tabletalk.R;

/**
 * The library: the catalogue as cards, narrowed by the search box (title or description), a
 * category and a state. New issues carry a badge until seen; their number is kept for the drawer
 * in the prefs "Badge New" under "Badge Count".
 */
public class SearchHostFragment extends Fragment implements ProductRepository {

    /**
     * Kept in the same prefs as the per-id booleans; because it is an int, countBadges never
     * counts it.
     */
    private static final String BADGE_COUNT = "Badge Count";

    private final ProductListModel model = AppController.getInstance().getProducts();
    private final CategoryFilter categoryFilter = new CategoryFilter(this);
    /**
     * Aligned with categoryChoices shifted by one: spinner position 0 is all categories, and
     * position p is categories.get(p - 1).
     */
    private final List<Category> categories = new ArrayList<>();
    private SharedPreferences badges;
    private SharedPreferences downloads;
    private ListView list;
    private ArrayAdapter<String> categoryChoices;
    /**
     * Null means all categories.
     */
    private Category category;
    /**
     * Set by an IssuePreviewEvent asking for one product alone; typing or changing a spinner
     * clears it.
     */
    private ProductInfo onlyProduct;

    /**
     * Cards are recycled, so bindCard must set every view on the card, not only the ones that
     * differ from a fresh card.
     */
    private final IssueListAdapter adapter = new IssueListAdapter() {
        @Override
        public View getView(int position, View card, ViewGroup parent) {
            if (card == null) {
                card = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item, parent, false);
            }
            bindCard(getItem(position), card);
            return card;
        }
    };

    private final DataSetObserver searchObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Runs on each model change: new issues are marked before the category and state
            // filters redraw the list.
            markNewIssues();
            categoryFilter.filter(category);
        }
    };

    /** A queued or cancelled download changes what the product's card offers. */
    private final SharedPreferences.OnSharedPreferenceChangeListener downloadsChanged =
            (prefs, key) -> adapter.notifyDataSetChanged();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search_host, container, false);
        // Keys are product ids: true for new and unseen, false once seen, absent if never listed;
        // the BADGE_COUNT int sits beside them.
        badges = getContext().getSharedPreferences("Badge New", Context.MODE_PRIVATE);
        list = root.findViewById(R.id.library_list);
        list.setAdapter(adapter);
        root.findViewById(R.id.library_archive).setOnClickListener(v -> {
            SwitchFragmentEvent event = new SwitchFragmentEvent();
            // The fragment to switch to is named by its title string.
            event.fragment = getString(R.string.archive_title);
            EventBus.getDefault().post(event);
        });

        EditText search = root.findViewById(R.id.library_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Ends any preview before refiltering, so the results are no longer limited to one
                // product.
                onlyProduct = null;
                model.getFilter().filter(s);
            }
        });

        categoryChoices = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        Spinner categorySpinner = root.findViewById(R.id.library_category);
        categorySpinner.setAdapter(categoryChoices);
        categorySpinner.setOnItemSelectedListener(new Choice() {
            @Override
            void choose(int position) {
                category = position == 0 ? null : categories.get(position - 1);
                categoryFilter.filter(category);
            }
        });
        Spinner stateSpinner = root.findViewById(R.id.library_state);
        stateSpinner.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.library_states,
                android.R.layout.simple_spinner_item));
        stateSpinner.setOnItemSelectedListener(new Choice() {
            @Override
            void choose(int position) {
                // The spinner position is the state itself, so the order of library_states must
                // follow ProductStateFilter's 0 to 4. The category filter runs again because
                // Choice cleared onlyProduct, so getProducts must be read anew.
                adapter.setState(position);
                categoryFilter.filter(category);
            }
        });

        downloads = getContext().getSharedPreferences(AppController.DOWNLOAD_STATES, Context.MODE_PRIVATE);
        // SharedPreferences holds its listeners weakly, so the field's strong reference keeps this
        // one alive.
        downloads.registerOnSharedPreferenceChangeListener(downloadsChanged);
        model.registerObserver(searchObserver);
        // Registered after the list, adapter and category choices exist, because the sticky events
        // delivered here use them at once.
        EventBus.getDefault().registerSticky(this);
        // Starts the chain with the current text, which may have been restored, after
        // searchObserver is registered to receive the result.
        model.getFilter().filter(search.getText());
        return root;
    }

    @Override
    public void onDestroyView() {
        // Undoes each registration made in onCreateView, so no event or change reaches views that
        // are gone.
        EventBus.getDefault().unregister(this);
        model.unregisterObserver(searchObserver);
        downloads.unregisterOnSharedPreferenceChangeListener(downloadsChanged);
        super.onDestroyView();
    }

    /** An unpacked download changes what the products' cards offer. */
    public void onEventMainThread(DecompressEvent event) {
        for (ProductInfo product : model) {
            // Re-reads each product's local state, so the cards of newly unpacked issues change
            // before the list is refiltered.
            product.refresh();
        }
        categoryFilter.filter(category);
    }

    /** The search results, or only the previewed product among them. */
    @Override
    public SortedSet<ProductInfo> getProducts() {
        TreeSet<ProductInfo> products = new TreeSet<>(ProductStore.getComparator());
        for (ProductInfo p : model.getVisibleProducts()) {
            // Matched on id and item type, as adapter.getPosition does.
            if (onlyProduct == null || (p.getId() == onlyProduct.getId() && p.getItemType() == onlyProduct.getItemType())) {
                products.add(p);
            }
        }
        return products;
    }

    @Override
    public void setFilteredProducts(Category category, TreeSet<ProductInfo> products) {
        // Following ProductRepository, a null category means no category narrowing, so all search
        // results are used; a category with a null result shows no cards.
        adapter.setProducts(category == null ? getProducts() : products != null ? products : new TreeSet<>());
    }

    public void onEventMainThread(CatalogueLoadedEvent event) {
        // Cleared first so a repeated catalogue event doesn't duplicate categories, and so both
        // lists stay aligned with spinner positions.
        categories.clear();
        categories.addAll(event.categories);
        categoryChoices.clear();
        categoryChoices.add(getString(R.string.library_all_categories));
        for (Category category : categories) {
            categoryChoices.add(category.getName());
        }
    }

    public void onEventMainThread(IssuePreviewEvent event) {
        // Removed so a later registration, when the view is created again, doesn't replay this
        // preview.
        EventBus.getDefault().removeStickyEvent(event);
        if (event.mOnlyThisProduct) {
            onlyProduct = event.mProduct;
            categoryFilter.filter(category);
        } else {
            // getPosition gives -1 when the product isn't among the shown cards.
            list.setSelection(adapter.getPosition(event.mProduct));
        }
    }

    public void onEventMainThread(RemoveBadgeEvent event) {
        // Set to false rather than removed: markNewIssues only marks ids it has never stored, so
        // the issue stays seen.
        badges.edit().putBoolean(String.valueOf(event.product.getId()), false).apply();
        countBadges();
        adapter.notifyDataSetChanged();
    }

    public void onEventMainThread(PurchaseProductEvent event) {
        AppController.getInstance().purchase(event.mProduct);
    }

    public void onEventMainThread(ProductPurchasedEvent event) {
        // Redrawn so the cards' buttons follow the purchase's outcome.
        adapter.notifyDataSetChanged();
    }

    /** Issues not seen before are new. */
    private void markNewIssues() {
        // One editor for all new ids. For example, if ids 5 and 6 appear and 5 was stored as false
        // earlier, only 6 is set to true.
        SharedPreferences.Editor editor = badges.edit();
        for (ProductInfo p : model) {
            if (p.getItemType() == 0 && !badges.contains(String.valueOf(p.getId()))) {
                editor.putBoolean(String.valueOf(p.getId()), true);
            }
        }
        editor.apply();
        // apply updates the in-memory prefs at once, so countBadges already sees the new values.
        countBadges();
    }

    private void countBadges() {
        int count = 0;
        // Counts only true values; for example, {5: true, 6: false, 7: true, Badge Count: 1} gives
        // 2.
        for (Object isNew : badges.getAll().values()) {
            if (Boolean.TRUE.equals(isNew)) {
                count++;
            }
        }
        badges.edit().putInt(BADGE_COUNT, count).apply();
    }

    private void bindCard(ProductInfo product, View card) {
        View badge = card.findViewById(R.id.item_badge);
        // Unknown ids default to no badge.
        badge.setVisibility(badges.getBoolean(String.valueOf(product.getId()), false) ? View.VISIBLE : View.GONE);
        ((TextView) card.findViewById(R.id.item_title)).setText(product.getTitle());
        ((TextView) card.findViewById(R.id.item_description)).setText(product.getDescription());
        ((TextView) card.findViewById(R.id.item_price)).setText(product.getPriceText());

        // Any item type other than 1 is treated as an issue.
        boolean issue = product.getItemType() != 1;
        boolean onDevice = issue && product.isDownloaded();
        boolean queued = issue && AppController.getInstance().isDownloadQueued(product);
        boolean entitled = isEntitled(product);
        bindButton(card, R.id.item_preview, issue, new ProductClickHandlers.PreviewClickListener(product, badge));
        bindButton(card, R.id.item_open, onDevice, new ProductClickHandlers.OpenClickListener(product, badge));
        bindButton(card, R.id.item_cancel, queued, new ProductClickHandlers.CancelClickListener(product, badge));
        // For example, an issue that is neither on the device nor queued shows Download if
        // entitled (free or bought) and Buy otherwise. On the device it shows Open, and while
        // queued it shows Cancel.
        bindButton(card, R.id.item_download, issue && !onDevice && !queued && entitled,
                new ProductClickHandlers.DownloadClickListener(product, badge));
        bindButton(card, R.id.item_buy, issue && !onDevice && !queued && !entitled,
                new ProductClickHandlers.PurchaseClickListener(product, badge));
        // A subscription gets only Subscribe and Share.
        bindButton(card, R.id.item_subscribe, !issue, new ProductClickHandlers.SubscribeClickListener(product, badge));
        bindButton(card, R.id.item_share, true, new ProductClickHandlers.ShareClickListener(product, badge));

        CompoundButton bookmark = card.findViewById(R.id.item_bookmark);
        // Cleared before setChecked so a recycled card doesn't fire the previous product's
        // handler.
        bookmark.setOnCheckedChangeListener(null);
        bookmark.setVisibility(issue && getActivity() instanceof BookmarkListener ? View.VISIBLE : View.GONE);
        if (getActivity() instanceof BookmarkListener) {
            BookmarkListener listener = (BookmarkListener) getActivity();
            // Bookmarks are looked up by the issue's folder path, issues/<id>.
            bookmark.setChecked(listener.isBookmarked(ProductInfo.getIssuesPath(getContext()) + product.getId(), null));
            bookmark.setOnCheckedChangeListener(new ProductClickHandlers.CheckedChangeHandler(product, badge, listener));
        }
    }

    private static void bindButton(View card, int id, boolean shown, View.OnClickListener listener) {
        View button = card.findViewById(id);
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        // The listener is set even when the button is hidden, so every button points to this
        // card's current product.
        button.setOnClickListener(listener);
    }

    /** Free, bought, or covered by a bought subscription. */
    private boolean isEntitled(ProductInfo product) {
        BillingController billing = BillingController.getInstance();
        for (ProductInfo p : model) {
            // True for the product itself, matched by identity, or for any subscription the
            // billing entitles.
            if ((p == product || p.getItemType() == 1)
                    && billing.isEntitled(new BillingProduct(p.getProductId(), p.getItemType()))) {
                return true;
            }
        }
        // Otherwise a zero price counts as free. For example, price 2990000 with nothing owned
        // gives false, and the card offers Buy.
        return product.getPrice() == 0;
    }

    /** A spinner choice that acts only when the user changes it; any choice ends a preview. */
    private abstract class Choice implements AdapterView.OnItemSelectedListener {

        /**
         * Starts at 0, the spinner's initial position, so its first selection report is ignored.
         */
        private int chosen;

        abstract void choose(int position);

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position != chosen) {
                chosen = position;
                onlyProduct = null;
                choose(position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }
}
