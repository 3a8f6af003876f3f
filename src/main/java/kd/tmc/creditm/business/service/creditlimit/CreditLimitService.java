package kd.tmc.creditm.business.service.creditlimit;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/**
 * 授信额度服务
 */
public class CreditLimitService {

    /**
     * 按授信类别明细记录授信额度占用
     */
    public void useCreditLimit(CreditLimitUseBean bean, DynamicObject creditLimit, List<Map<String, Object>> details) {
        throw new UnsupportedOperationException("Jobs D1–D2");
    }
}
