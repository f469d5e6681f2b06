package es.valdelix.app

import android.content.pm.ApplicationInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import es.valdelix.app.ui.TemaValdelix
import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.saveable.rememberSaveable
import es.valdelix.app.ble.LecturaCollar
import es.valdelix.app.ble.PantallaCollar
import es.valdelix.app.ble.PantallaMapa
import es.valdelix.app.ble.ReceptorBle
import es.valdelix.app.ble.ReceptorViewModel
import es.valdelix.app.ble.ServicioReceptor
import es.valdelix.app.ble.rememberAhora
import es.valdelix.app.ble.resumenConexion
import es.valdelix.app.ubicacion.rememberMiUbicacion
import es.valdelix.app.ubicacion.tienePermisoUbicacion
import es.valdelix.app.ui.PantallaAjustes
import es.valdelix.app.zonas.CentroPosible
import es.valdelix.app.zonas.GuardianZonas
import es.valdelix.app.zonas.PantallaZonas
import es.valdelix.feature.jornada.ResumenJornada
import es.valdelix.feature.mapa.DescargaMancha
import es.valdelix.feature.mapa.EstiloMonte
import es.valdelix.feature.mapa.GestorMapasOffline
import es.valdelix.feature.mapa.Limites
import es.valdelix.feature.mapa.MapaJornada
import es.valdelix.feature.mapa.PantallaMapasOffline
import es.valdelix.feature.unidades.ListaUnidades
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dibuja de borde a borde; cada pantalla maneja sus insets.
        enableEdgeToEdge()
        // Modo demo (solo builds depurables): abre en una vista fija, con el zoom pedido por extras.
        // Los builds no depurables ignoran ambos extras.
        val debugBuild = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // A null intent compares as not true, so demo stays false.
        val demo = debugBuild && intent?.getBooleanExtra("demo", false) == true
        // This runs only when demo is true, which needs a non-null intent. A missing zoom extra
        // falls back to 16.
        val zoomDemo = if (demo) intent.getFloatExtra("zoom", 16f).toDouble() else 16.0
        setContent {
            TemaValdelix {
                AppValdelix(demo = demo, zoomInicial = zoomDemo)
            }
        }
    }
}

private const val URL_MANCHA_PRUEBA = "https://mapas.example/manchas/casa"

/** Permisos que hay que conceder AL ENTRAR (collar + ubicación), incluido notificaciones (Android 13+). */
private fun permisosNecesarios(): Array<String> = buildList {
    addAll(ReceptorBle.PERMISOS)
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.ACCESS_COARSE_LOCATION)
    // POST_NOTIFICATIONS only exists from API 33; older versions must not request it.
    if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
}.distinct().toTypedArray()

/** Refresca el permiso de ubicación y arranca el servicio del receptor si hay permisos (en demo no). */
private fun conectar(
    contexto: Context, receptor: ReceptorViewModel, demo: Boolean,
    conUbicacion: MutableState<Boolean>,
) {
    conUbicacion.value = tienePermisoUbicacion(contexto)
    // Re-reads the location permission into conUbicacion first, so a grant from the dialog
    // switches on rememberMiUbicacion on the next recomposition. The service only starts with
    // receiver permissions and outside demo; the launcher calls this whatever the result, so this
    // check is the real gate.
    if (receptor.tienePermisos() && !demo) ServicioReceptor.arrancar(contexto)
}

@Composable
fun AppValdelix(
    demo: Boolean,
    zoomInicial: Double = 16.0,
    receptor: ReceptorViewModel = viewModel(),
) {
    val contexto = LocalContext.current
    val estado by receptor.estado.collectAsStateWithLifecycle()
    val ajustesZonas by receptor.zonas.ajustes.collectAsStateWithLifecycle()
    val enAlarma by GuardianZonas.enAlarma.collectAsStateWithLifecycle()
    // Remembered so recompositions reuse one manager and its map list flow.
    val gestorMapas = remember { GestorMapasOffline.de(contexto) }
    val mapasGuardados by gestorMapas.mapas.collectAsStateWithLifecycle()
    // Vuelo del mapa hacia una mancha elegida en Ajustes (la PantallaMapa lo consume).
    val irA = remember { mutableStateOf<Limites?>(null) }
    // Modo sol: se persiste en SharedPreferences.
    val prefs = remember { contexto.getSharedPreferences("ajustes", Context.MODE_PRIVATE) }
    // Read from prefs only once. Both toggles below write the same "modoSol" key, so they must
    // stay in step.
    var modoSol by remember { mutableStateOf(prefs.getBoolean("modoSol", false)) }
    val carpetaMancha = remember { File(contexto.filesDir, "mapas/mancha") }
    val descargaMancha = remember { DescargaMancha(carpetaMancha) }
    val mancha by descargaMancha.estado.collectAsStateWithLifecycle()
    // Bound to this composition; a mancha download launched here is cancelled when AppValdelix
    // leaves it.
    val ambito = rememberCoroutineScope()
    // Control por ADB en demo: `-e estilo demotiles`.
    val estiloControl = if (demo) {
        (contexto as? Activity)?.intent?.getStringExtra("estilo")
    } else null
    // Control por ADB en demo: `-e mancha http://127.0.0.1:8000/casa` (URL base de otra mancha).
    val urlMancha = (if (demo) (contexto as? Activity)?.intent?.getStringExtra("mancha") else null) ?: URL_MANCHA_PRUEBA
    // Estilo del mapa: demotiles por ADB, o el estilo local de la mancha si está instalada.
    val estiloMonte = remember(modoSol, mancha.instalada, estiloControl) {
        // Order matters: the ADB demotiles override wins over an installed mancha. Null means
        // neither is available. Glyph preparation runs again only when one of the remember keys
        // changes.
        when {
            estiloControl == "demotiles" -> "https://demotiles.maplibre.org/style.json"
            mancha.instalada && EstiloMonte.disponible(carpetaMancha) -> EstiloMonte.json(carpetaMancha, modoSol, EstiloMonte.prepararGlifos(contexto))
            else -> null
        }
    }
    // Pedir cambio de modo aplica al último collar recibido (o al 1 si no hay).
    val pedirModo: (Int) -> Unit = remember(receptor, estado) {
        { modo: Int -> receptor.pedirModo(estado.ultima?.id ?: 1, modo) }
    }

    // Pestaña elegida; sobrevive a la recreación de la Activity.
    var pestana by rememberSaveable { mutableStateOf(Pestana.MAPA) }

    // Ubicación propia, sólo si ya hay permiso de ubicación. En demo, un punto fijo.
    val conUbicacion = remember { mutableStateOf(tienePermisoUbicacion(contexto)) }
    var miUbicacion = rememberMiUbicacion(conUbicacion.value)
    // In demo the real location is replaced by a fixed point, whatever the permission.
    if (demo) miUbicacion = remember {
        Location("demo").apply { latitude = 40.5992; longitude = -4.0430 }
    }
    val ahora = rememberAhora()

    // Un único launcher para todos los permisos; al volver, intenta conectar el collar.
    val pedirPermisos = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { conectar(contexto, receptor, demo, conUbicacion) }

    // Al entrar: si ya hay permisos conecta al instante; si falta alguno, dispara UN
    // solo diálogo combinado (BLE + ubicación + notificaciones).
    LaunchedEffect(Unit) {
        // The fast path needs both the receiver permissions and location. If location alone is
        // missing, the combined dialog is still shown, so a single prompt covers everything.
        if (receptor.tienePermisos() && conUbicacion.value) conectar(contexto, receptor, demo, conUbicacion)
        else pedirPermisos.launch(permisosNecesarios())
    }

    // Demo: collar simulado a través del ReceptorViewModel.
    if (demo) {
        // Alarmas de zona también en la demo.
        val guardian = remember { GuardianZonas(contexto.applicationContext) }
        // Keyed on estado.lecturas, so zone checks run again whenever the reading list changes.
        LaunchedEffect(estado.lecturas) { guardian.procesar(estado) }
        LaunchedEffect(Unit) {
            receptor.simularConectado()
            var frame = 0
            var modoSim = 0
            // Endless on purpose; delay() is the suspension point where leaving composition
            // cancels the loop.
            while (true) {
                // Respeta el cambio de modo pedido desde la UI: el siguiente frame lo refleja.
                receptor.estado.value.modoPedido?.let { modoSim = it }
                // The angle grows 0.25 rad per 2 s frame, so one loop takes about 25 frames (about
                // 50 s). Latitude swings ±0.0015 and longitude ±0.0020 around a centre that creeps
                // north 4e-5 per frame, about 0.004 after 100 frames.
                val a = frame * 0.25
                receptor.registrarDemo(
                    LecturaCollar(
                        1, true,
                        sin(a) * 0.0015 + 40.6005 + frame * 4e-5,
                        -4.0445 + cos(a) * 0.0020,
                        83, true, -72,
                        8, 9, 6.4,
                        modoSim,
                        recibidaMs = SystemClock.elapsedRealtime(),
                    ),
                )
                frame++
                delay(2000L)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Valdelix", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        // Whole seconds by integer division: 4500 ms gives 4. Null until the first
                        // reading arrives.
                        val edadSeg = estado.ultima?.let { (ahora - it.recibidaMs) / 1000 }
                        val resumen = if (demo) "Demostración: collar simulado"
                        else resumenConexion(estado, edadSeg).first
                        Text(resumen, fontSize = 13.sp)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF2B5234),
                    titleContentColor = Color(0xFFF3EFE4),
                ),
            )
        },
        bottomBar = {
            // Barra inferior de pestañas.
            NavigationBar {
                // Bar items follow the declaration order of Pestana.
                Pestana.entries.forEach { dest ->
                    NavigationBarItem(
                        selected = pestana == dest,
                        onClick = { pestana = dest },
                        icon = { Icon(painterResource(dest.icono), contentDescription = null) },
                        label = { Text(dest.titulo) },
                    )
                }
            }
        },
    ) { padding ->
        val modifier = Modifier.padding(padding)
        when (pestana) {
            // After the download starts, the tab switches to AJUSTES so the saved-maps list shows
            // its progress.
            Pestana.MAPA -> PantallaMapa(
                estado, miUbicacion, ajustesZonas, enAlarma, pedirModo, receptor.zonas::guardar,
                onGuardarMapa = { nombre, limites, maxzoom ->
                    // Descarga la vista y salta a Ajustes, donde está la lista de mapas.
                    gestorMapas.descargar(nombre, limites, maxzoom)
                    pestana = Pestana.AJUSTES
                },
                irA = irA.value, modoSol = modoSol, onModoSol = { v ->
                    modoSol = v; prefs.edit().putBoolean("modoSol", v).apply()
                }, estiloJson = estiloMonte, zoomInicial = zoomInicial, diagnostico = demo, modifier = modifier,
            )
            // The retry button reuses the same combined permission request and launcher as on
            // entry.
            Pestana.COLLAR -> PantallaCollar(estado, miUbicacion, { pedirPermisos.launch(permisosNecesarios()) }, pedirModo, receptor::borrarRastro, modifier)
            Pestana.ZONAS -> PantallaZonas(
                ajustes = ajustesZonas, enAlarma = enAlarma,
                centros = buildList {
                    // Centros posibles para el ancla: el último fix del collar y la ubicación propia.
                    estado.ultimaConFix?.let { add(CentroPosible("Donde está el collar", it.latitud!!, it.longitud!!)) }
                    miUbicacion?.let { add(CentroPosible("Donde estoy yo", it.latitude, it.longitude)) }
                },
                onGuardar = receptor.zonas::guardar,
                onBorrar = receptor.zonas::borrar, onLiveAlEscapar = receptor.zonas::liveAlEscapar,
                modifier = modifier,
            )
            Pestana.AJUSTES -> PantallaAjustes(
                modoSol = modoSol,
                onModoSol = { v ->
                    modoSol = v; prefs.edit().putBoolean("modoSol", v).apply()
                },
                mapas = {
                    PantallaMapasOffline(
                        mapas = mapasGuardados,
                        onContinuar = gestorMapas::continuar,
                        onPausar = gestorMapas::pausar,
                        onBorrar = gestorMapas::borrar,
                        onIrA = { ml ->
                            // Un toque: se salta al mapa y se encuadra la mancha.
                            irA.value = ml; pestana = Pestana.MAPA
                        },
                        mancha = mancha,
                        onDescargarMancha = { ambito.launch { descargaMancha.descargar(urlMancha) } },
                        onBorrarMancha = { descargaMancha.borrar() },
                    )
                },
                { MonteriaDeEjemplo() },
                modifier = modifier,
            )
        }
    }
}

/** Montería de ejemplo con datos simulados: mapa, unidades y resumen de la jornada. */
@Composable
fun MonteriaDeEjemplo(
    modifier: Modifier = Modifier,
    vm: JornadaViewModel = viewModel(),
) {
    val estado by vm.estado.collectAsStateWithLifecycle()
    // Index into the three tabs below; saveable so the sub-tab survives recreation.
    var sub by rememberSaveable { mutableIntStateOf(0) }
    Column(modifier = modifier) {
        Text(
            "Datos simulados: una montería de ejemplo, no tus aparatos.",
            color = Color(0xFF5A6457), fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        )
        TabRow(selectedTabIndex = sub) {
            listOf("Mapa", "Unidades", "Jornada").forEachIndexed { i, t ->
                Tab(selected = sub == i, onClick = { sub = i }, text = { Text(t) })
            }
        }
        // Index 2, and any out-of-range value, shows the day summary.
        when (sub) {
            0 -> MapaJornada(estado)
            1 -> ListaUnidades(estado)
            else -> ResumenJornada(estado, onAviso = vm::avisar)
        }
    }
}
