/*
 * Callback through which a car view reports point selection, long presses and deselection.
 */
package k2m.koli.carpic;

import pl.selvario.model.ModelCarDamage;

public interface CarViewCallback {
	void onPointSelected(ModelCarDamage point);

	void onPointLongPress();

	void onNoPointSelected();
}
