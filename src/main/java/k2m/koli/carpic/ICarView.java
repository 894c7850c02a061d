/*
 * Contract for a car view that holds a list of ModelCarDamage points, lets one be selected, edited
 * or removed, can be made read-only, and reports selection through the callbacks added to it.
 */
package k2m.koli.carpic;

import androidx.fragment.app.FragmentManager;

import java.util.List;

import pl.selvario.model.ModelCarDamage;

public interface ICarView {

	void addFragmentManager(FragmentManager fragmentManager);

	void addCallback(CarViewCallback carViewCallback);

	void removeCallbacks();

	void setDefaultDamageType(ModelCarDamage.DamageType damageType);

	void setAllPoints(List<ModelCarDamage> carDamage);

	List<ModelCarDamage> getAllPoints();

	void removeSelectedPoint();

	void setSelectedPointToEdited();

	void deselectAllPoints();

	void setReadOnly(boolean readOnly);

	boolean isReadOnly();

	void blockPointsSelection(boolean val);

	void setSelectNoPointOnTouch(boolean selectNoPointOnTouch);
}
