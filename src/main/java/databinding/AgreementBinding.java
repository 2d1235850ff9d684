/*
 * Data binding for the agreement screen. The constructor looks up its five views by id once. The
 * overrides report no variables, no observed fields and no pending bindings, so the class only
 * holds view references.
 */
package databinding;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;

/** Data binding of layout activity_agreement (hand-written stand-in for the generated class). */
public class AgreementBinding extends ViewDataBinding {
    public final View agreeButton;
    public final CompoundButton selectAllCheckBox;
    public final RecyclerView recyclerView;
    public final View closeButton;
    public final Toolbar toolbar;

    public AgreementBinding(Object bindingComponent, View root) {
        // The 0 tells ViewDataBinding that no observable fields are tracked, which matches
        // onFieldChange always returning false.
        super(bindingComponent, root, 0);
        agreeButton = root.findViewById(R.id.agree_button);
        selectAllCheckBox = root.findViewById(R.id.select_all_check_box);
        recyclerView = root.findViewById(R.id.recycler_view);
        closeButton = root.findViewById(R.id.close_button);
        toolbar = root.findViewById(R.id.toolbar);
        // Tags the root view with this binding so the data binding library can map the view back
        // to it.
        setRootTag(root);
    }

    @Override protected void executeBindings() {}
    @Override public void invalidateAll() { requestRebind(); }
    @Override public boolean hasPendingBindings() { return false; }
    @Override public boolean setVariable(int id, Object value) { return false; }
    @Override protected boolean onFieldChange(int id, Object object, int fieldId) { return false; }
}
