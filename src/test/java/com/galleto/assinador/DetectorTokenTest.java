/*
 * The detector's rules for the A3 diagnosis: a token reader listed without a card is a mute chip
 * while a plain empty reader is not, and a detection carries the model that the catalog gives.
 */
package com.galleto.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds reader records by hand and runs the real detector with a stubbed library probe, so each
 * outcome depends only on the reader list, the USB ids and the bundled catalog. The helper leitora
 * treats an empty ATR as a reader without a card. The helper detectar gives each run a token
 * memory file inside the test's temp folder and a provider lookup that never finds anything.
 */
class DetectorTokenTest {

    /**
     * cartaoPresente is true exactly when an ATR is given, and the family is whatever
     * sugerirFamilia derives from the name and ATR.
     */
    private static LeitorATR.Leitora leitora(String nome, String atr) {
        return new LeitorATR.Leitora(nome, !atr.isEmpty(), atr, LeitorATR.sugerirFamilia(nome, atr));
    }

    @Test
    void chipSemRespostaSoComLeitoraDeTokenSemCartao() {
        LeitorATR.Leitora tokenMudo = leitora("SafeNet eToken 5100 [eToken 5100] 00 00", "");
        LeitorATR.Leitora leitoraVazia = leitora("Virtual PCD 00 00", "");
        // True with the token reader second in the list, false with only the generic empty reader,
        // and false once the same token reader holds a card.
        assertTrue(DetectorToken.chipSemResposta(Arrays.asList(leitoraVazia, tokenMudo)));
        assertFalse(DetectorToken.chipSemResposta(Collections.singletonList(leitoraVazia)));
        assertFalse(DetectorToken.chipSemResposta(Collections.singletonList(
                leitora("SafeNet eToken 5100 [eToken 5100] 00 00", "3B D5 18 00 81 31 FE 7D 80 73 C8 21 10 F4"))));
    }

    @Test
    void deteccaoTrazOModeloDoCatalogo(@TempDir File pasta) {
        // The origin must be the catalog bundled in the jar, because the model and family expected
        // below come from its entries.
        CatalogoTokens catalogo = CatalogoTokens.carregar();
        assertEquals("jar", catalogo.origem());
        // Only the USB pair 0529/0620 and no readers: the hardware counts as present, the model
        // comes from the catalog, and with no reader answering the chip counts as mute.
        DetectorToken.Deteccao soUsb = detectar(catalogo, pasta, Collections.<LeitorATR.Leitora>emptyList(),
                Collections.singletonList(new String[]{"0529", "0620"}));
        assertTrue(soUsb.hardwarePresente);
        assertEquals("SafeNet eToken 5110", soUsb.modelo);
        assertTrue(soUsb.chipSemResposta);

        // A card with the SafeNet ATR in a generic reader and no USB ids: the family follows the
        // ATR, while the model stays empty.
        DetectorToken.Deteccao comCartao = detectar(catalogo, pasta,
                Collections.singletonList(leitora("Virtual PCD 00 00", "3B D5 18 00 81 31 FE 7D 80 73 C8 21 10 F4")),
                Collections.<String[]>emptyList());
        assertEquals("safenet_sac", comCartao.familia);
        assertEquals("", comCartao.modelo);
        assertFalse(comCartao.chipSemResposta);
    }

    private static DetectorToken.Deteccao detectar(CatalogoTokens catalogo, File pasta,
                                                   List<LeitorATR.Leitora> leitoras, List<String[]> usb) {
        // The provider lambda ignores its argument and always answers nada, so no native library
        // is probed during detection.
        return new DetectorToken(leitoras, usb, Collections.<SondaA3.Achado>emptyList(), catalogo,
                new MemoriaToken(new File(pasta, "tokens.json")),
                c -> SondadorProvider.Resultado.nada("sem bibliotecas")).executar();
    }
}
