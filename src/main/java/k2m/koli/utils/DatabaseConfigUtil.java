/*
 * Standalone entry point that uses ORMLite's OrmLiteConfigUtil to write the table configuration
 * file cardata_db_conf.txt for a fixed list of persisted model classes. It prints a line before
 * and after the write.
 */
package k2m.koli.utils;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

import k2m.koli.CarData;
import k2m.koli.PhotoDataDB;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelCarDamageDB;
import k2m.koli.model.ModelCarReady;
import k2m.koli.model.ModelCarReturn;
import k2m.koli.model.ModelDictionaryItem;
import k2m.koli.model.ModelEmployeeLogin;
import k2m.koli.model.ModelOfflinePhoto;
import k2m.koli.model.ModelOfflineRequest;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelReservation;
import k2m.koli.model.ModelReverseTransaction;
import k2m.koli.model.ModelSaveCarFields;
import k2m.koli.model.ModelSaveNonFunctionalCarFields;
import k2m.koli.model.ModelServerMessage;
import k2m.koli.model.ModelShiftNotesDB;
import k2m.koli.model.ModelTEZTicketInventory;
import k2m.koli.model.ModelVTicket;

import pl.selvario.model.ModelPendingBags;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws SQLException, IOException {
        System.out.println(" in");

        // Only the classes in this array get an entry in the generated file, so a model class left
        // out has none. Any failure to configure a class or write the file comes out as the
        // SQLException or IOException declared on main.
        writeConfigFile("cardata_db_conf.txt", new Class[] {CarData.class, ModelCarDamageDB.class, PhotoDataDB.class, ModelPaymentParameter.class, ModelCarReady.class, ModelCarReturn.class, ModelReverseTransaction.class, ModelOfflineRequest.class, ModelShiftNotesDB.class, ModelVTicket.class, ModelEmployeeLogin.class, ModelOfflinePhoto.class, ModelSaveNonFunctionalCarFields.class, ModelTEZTicketInventory.class, ModelServerMessage.class, ModelSaveCarFields.class, ModelBaggage.class, ModelDictionaryItem.class, ModelReservation.class, ModelPendingBags.class});

        System.out.println(" out");
    }
}
