// Stand-in for the host platform: runs the data operations of an entity's metadata on records.
package kd.bos.host;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class Operations {

    /** the status a record must have for an operation type, and the status it gets */
    private static String[] transition(String type) {
        switch (type) {
            case "submit": return new String[]{"A", "B"};
            case "unsubmit": return new String[]{"B", "A"};
            case "audit": return new String[]{"B", "C"};
            case "unaudit": return new String[]{"C", "A"};
            case "delete": return new String[]{"A", null};
            default: return new String[]{null, null};
        }
    }

    public static String type(String entity, String opKey) {
        String type = Meta.require(entity).ops.get(opKey);
        if (type == null) {
            throw new IllegalArgumentException("no operation " + opKey + " in " + entity);
        }
        return type;
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        EntityMeta meta = Meta.require(entity);
        String type = type(entity, opKey);
        String[] move = transition(type);
        if (meta.status != null && move[0] != null) {
            for (DynamicObject obj : data) {
                String status = obj.getString(meta.status);
                boolean isNew = Store.load(entity, obj.getPkValue()) == null;
                if (!move[0].equals(status) && !(isNew && "submit".equals(type))) {
                    return new OperationResult(false, opKey + ": status " + status + " does not allow it");
                }
            }
        }
        for (String name : meta.opPlugins) {
            Host.<AbstractOperationServicePlugIn>plugin(name).beginOperationTransaction(new BeginOperationTransactionArgs(opKey, data));
        }
        for (DynamicObject obj : data) {
            switch (type) {
                case "delete":
                    Store.delete(entity, obj.getPkValue());
                    break;
                case "save":
                case "submit":
                case "unsubmit":
                case "audit":
                case "unaudit":
                    if (meta.status != null && move[1] != null) {
                        obj.set(meta.status, move[1]);
                    }
                    Store.save(obj);
                    break;
                default:
                    break;
            }
        }
        return new OperationResult(true, null);
    }
}
